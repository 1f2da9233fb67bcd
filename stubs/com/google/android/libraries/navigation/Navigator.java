// Stand-in for the navigation SDK's Navigator, which is not served. Routing is not rebuilt: a
// destination with a position on the globe gets a route at once.
package com.google.android.libraries.navigation;

import android.os.Handler;
import android.os.Looper;

public final class Navigator {
    public enum RouteStatus { OK, WAYPOINT_ERROR }

    private Waypoint destination;

    Navigator() {}

    public ListenableResultFuture<RouteStatus> setDestination(Waypoint waypoint) {
        destination = waypoint;
        ListenableResultFuture<RouteStatus> result = new ListenableResultFuture<>();
        RouteStatus status = Math.abs(waypoint.latitude) <= 90 && Math.abs(waypoint.longitude) <= 180
                ? RouteStatus.OK : RouteStatus.WAYPOINT_ERROR;
        new Handler(Looper.getMainLooper()).post(() -> result.complete(status));
        return result;
    }

    public boolean startGuidance() { return destination != null; }

    public void stopGuidance() {}

    public void clearDestinations() { destination = null; }
}
