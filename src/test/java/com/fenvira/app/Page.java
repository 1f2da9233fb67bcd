/*
 * Stands in for the page side of a bridge by collecting every reply a helper posts. Its static
 * methods start MainActivity from the package's launcher intent, and launch also reports the first
 * page as loaded.
 */
package com.fenvira.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.webkit.JavaScriptReplyProxy;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The store page as the tests play it: the app started from its launcher, and the replies it gets. */
final class Page extends JavaScriptReplyProxy {
    final List<String> replies = new ArrayList<>();

    /**
     * Replies are kept in arrival order, so the last entry is the newest answer.
     */
    @Override public void postMessage(String message) { replies.add(message); }

    /**
     * The helpers here reply only with strings, so a byte reply fails the test loudly.
     */
    @Override public void postMessage(byte[] message) { throw new UnsupportedOperationException(); }

    /** The last reply, after the main thread has run what was posted to it. */
    String last() {
        // Without idling, a reply that a helper posts to the main thread would not have arrived
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    /** Starts MainActivity as the launcher does. */
    static ActivityController<MainActivity> start() {
        // Resolves the launcher activity the manifest declares for the package; a missing launcher
        // entry gives a null intent.
        Intent launch = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("com.fenvira.app");
        // setup runs create, start, post-create, resume and visible, as a real launch would.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Starts MainActivity as the launcher does, with the store page loaded. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Reporting the HOME load removes the logo, which leaves the WebView as the root's only
        // child.
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, MainActivity.HOME);
        return controller;
    }
}
