// Stand-in for androidx.core's ContextCompat: a() is the permission check, handed on to the
// platform.
package androidx.core.content;

import android.content.Context;

public final class a_2 {
  public static int a(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }
}
