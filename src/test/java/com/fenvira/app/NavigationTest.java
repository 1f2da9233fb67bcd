/*
 * Drives NativeNavigation through its page bridge and inspects the surface it lays over the
 * WebView in the activity's root layout. Opening needs fine location and a latitude in range, and
 * the map follows the activity's pause and resume. The surface is closed by its return button, a
 * close message or back, none of which touch the page history. A last test checks the persistent
 * notification built in the navigation library, including its PendingIntent mutability flag.
 */
package com.fenvira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.libraries.navigation.NavigationView;
import com.google.android.libraries.navigation.internal.yu.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The latitude is left as a format slot, so one template serves both a valid value and 91,
     * which is out of range.
     */
    static final String OPEN = "{\"action\":\"open\",\"latitude\":%s,\"longitude\":13.4,\"title\":\"Stop\"}";

    static FrameLayout surface(MainActivity activity) {
        FrameLayout root = activity.root;
        // After launch the root holds only the WebView, so a second child can only be the
        // navigation surface; with the logo still present this check would misreport, which is why
        // the tests use launch.
        return root.getChildCount() == 1 ? null : (FrameLayout) root.getChildAt(root.getChildCount() - 1);
    }

    static NavigationView open(MainActivity activity, Page page) {
        // page.last idles the main looper, so the posted work that adds the surface has run before
        // the surface is read; its first child is the map view.
        activity.navigation.message(String.format(OPEN, "52.5"), page);
        page.last();
        return (NavigationView) surface(activity).getChildAt(0);
    }

    @Test
    public void openGuidesFollowsLifecycleAndClosesOnReturnCloseOrBack() {
        Application app = ApplicationProvider.getApplicationContext();
        // Fine location is granted up front, because opening is refused without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Page.launch();
        MainActivity activity = controller.get();
        Page page = new Page();
        NavigationView map = open(activity, page);
        Button back = (Button) surface(activity).getChildAt(1);
        assertEquals("Return to delivery · confirm pickup / arrival", back.getText().toString());
        // On the store page the guidance UI is on, and the map is already resumed because the
        // activity is.
        assertTrue(map.isNavigationUiEnabled());
        assertTrue(map.isResumed());
        // Pausing the activity pauses the map through the forwarded lifecycle calls.
        controller.pause();
        assertFalse(map.isResumed());
        controller.resume();
        assertTrue(map.isResumed());
        // The return button removes the surface and leaves the map paused; the pause and resume
        // after it then run with no surface open.
        back.performClick();
        assertNull(surface(activity));
        assertFalse(map.isResumed());
        controller.pause().resume();

        open(activity, page);
        activity.navigation.message("{\"action\":\"close\"}", page);
        assertNull(surface(activity));

        open(activity, page);
        // With page history available, back still only closes the surface: goBack is never called
        // and no reply is posted to the page.
        shadowOf(activity.web).setCanGoBack(true);
        activity.onBackPressed();
        assertNull(surface(activity));
        assertEquals(0, shadowOf(activity.web).getGoBackInvocations());
        assertTrue(page.replies.isEmpty());
    }

    @Test
    public void openRefusesWithoutPreciseLocationOutOfRangeOrOffStore() {
        MainActivity activity = Page.launch().get();
        Page page = new Page();
        activity.navigation.message(String.format(OPEN, "52.5"), page);
        // Without precise location the page gets an error reply and no surface is added.
        assertEquals("{\"error\":\"Allow precise location to use navigation.\"}", page.last());
        assertNull(surface(activity));
        shadowOf((Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Latitude 91 is outside the valid range, so the open fails with a general error.
        activity.navigation.message(String.format(OPEN, "91"), page);
        assertEquals("{\"error\":\"Could not open navigation.\"}", page.last());
        assertNull(surface(activity));
        // Once the WebView is on another host, the surface still opens but its guidance UI stays
        // off.
        activity.web.loadUrl("https://other.example");
        assertFalse(open(activity, page).isNavigationUiEnabled());
    }

    @Test
    public void persistentNotificationIsCachedUntilCleared() {
        Application app = ApplicationProvider.getApplicationContext();
        a provider = new a(app);
        assertNull(provider.b());
        ComponentName component = new ComponentName(app, MainActivity.class);
        provider.b = new Intent().setComponent(component);
        provider.c_2 = "Guiding";
        Notification first = provider.c();
        assertEquals("Guiding", first.extras.getString(Notification.EXTRA_TITLE));
        // ShadowPendingIntent exposes the intent and the flags the PendingIntent was created with.
        ShadowPendingIntent content = shadowOf(first.contentIntent);
        assertEquals(component, content.getSavedIntent().getComponent());
        // Targeting S and later, a PendingIntent without a mutability flag fails on a device.
        assertTrue((content.getFlags() & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) != 0);
        assertEquals(component, provider.b());
        provider.c_2 = "Arrived";
        // assertSame demands the identical object, not just an equal one.
        assertSame(first, provider.c());
        provider.a();
        assertEquals("Arrived", provider.c().extras.getString(Notification.EXTRA_TITLE));
    }
}
