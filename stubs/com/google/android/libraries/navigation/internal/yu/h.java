// Stand-in for the navigation SDK's persistent-notification provider type, which is not served.
package com.google.android.libraries.navigation.internal.yu;

import android.app.Notification;

public interface h {
  Notification c();
}
