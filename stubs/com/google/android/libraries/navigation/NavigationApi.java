// Stand-in for the navigation SDK's NavigationApi, which is not served: it hands out a Navigator
// on the main thread, or an error code where the activity lacks precise location.
package com.google.android.libraries.navigation;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public final class NavigationApi {
    public static final class ErrorCode {
        public static final int LOCATION_PERMISSION_MISSING = 4;

        private ErrorCode() {}
    }

    public interface NavigatorListener {
        void onNavigatorReady(Navigator navigator);

        void onError(int errorCode);
    }

    /**
     * Only precise location is checked here, whereas the SDK's getNavigator can also fail on
     * unaccepted terms or authorization.
     */
    public static void getNavigator(Activity activity, NavigatorListener listener) {
        boolean located = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (located) listener.onNavigatorReady(new Navigator());
            else listener.onError(ErrorCode.LOCATION_PERMISSION_MISSING);
        });
    }

    private NavigationApi() {}
}
