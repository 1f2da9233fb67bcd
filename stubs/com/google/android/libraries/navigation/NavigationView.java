// Stand-in for the navigation SDK's NavigationView, a map renderer that is not served: a plain
// view that takes the lifecycle calls a host passes on and keeps whether it is resumed.
package com.google.android.libraries.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

public final class NavigationView extends FrameLayout {
    private boolean resumed, navigationUi;

    public NavigationView(Context context) { super(context); }

    /**
     * These lifecycle calls do nothing here, whereas the SDK's NavigationView uses them to run its
     * map.
     */
    public void onCreate(Bundle state) {}

    public void onStart() {}

    public void onResume() { resumed = true; }

    public void onPause() { resumed = false; }

    public void onStop() {}

    public void onDestroy() {}

    public void onSaveInstanceState(Bundle state) {}

    public void onConfigurationChanged(Configuration configuration) {}

    public void onTrimMemory(int level) {}

    public void setNavigationUiEnabled(boolean enabled) { navigationUi = enabled; }

    public boolean isNavigationUiEnabled() { return navigationUi; }

    public boolean isResumed() { return resumed; }
}
