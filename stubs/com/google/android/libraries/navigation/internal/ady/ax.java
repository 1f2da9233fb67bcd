// Stand-in for a navigation SDK string helper, which is not served: null reads as "".
package com.google.android.libraries.navigation.internal.ady;

public final class ax {
  public static String b(String value) {
    return value == null ? "" : value;
  }

  private ax() {}
}
