// Stand-in for the navigation SDK's drawable ids, which are not served.
package com.google.android.libraries.navigation.internal.fk;

public final class c {
  public static int r = android.R.drawable.ic_dialog_map;

  private c() {}
}
