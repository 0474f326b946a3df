/*
 * A Thread subclass whose inventory and write methods have empty bodies.
 */
package com.dramerex;

public class OtherThread extends Thread {
    public void startInventory() {

    }

    public void stopInventory() {

    }

    public void write(byte[] bytes) {

    }
}
