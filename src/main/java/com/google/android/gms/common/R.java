package com.google.android.gms.common;

/** The resource of play-services-basement that Firebase's start reads; res/values/public.xml keeps its id. */
public final class R {

    private R() {}

    public static final class string {
        public static int common_google_play_services_unknown_issue = 0x7f1100a0;

        private string() {}
    }
}
