// Stand-in for the navigation SDK's Waypoint, which is not served.
package com.google.android.libraries.navigation;

public final class Waypoint {
    final double latitude, longitude;
    final String title;

    private Waypoint(Builder builder) {
        latitude = builder.latitude; longitude = builder.longitude; title = builder.title;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private double latitude, longitude;
        private String title;

        public Builder setLatLng(double latitude, double longitude) {
            this.latitude = latitude; this.longitude = longitude; return this;
        }

        public Builder setTitle(String title) { this.title = title; return this; }

        public Waypoint build() { return new Waypoint(this); }
    }
}
