/*
 * A callback with no arguments; getReader runs it once a reader is configured.
 */
package com.dramerex;

public interface Callback {
   void run();
}
