/*
 * Checks that the launcher start loads the store page behind the logo, and that back steps through
 * the page history before it leaves the activity.
 */
package com.fenvira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsStorePageWithLogoUntilLoaded() {
        // Started without onPageFinished, so the logo is still over the page.
        MainActivity activity = Page.start().get();
        assertEquals("https://store.example", shadowOf(activity.web).getLastLoadedUrl());
        assertNotNull(activity.logo);
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, "https://store.example");
        // Once the logo is gone, each startup and launcher image must decode to a bitmap, so a
        // missing or unreadable resource fails the test.
        assertNull(activity.logo);
        for (int id : new int[]{R.drawable.fenvira_startup, R.drawable.fenvira_icon, R.drawable.fenvira_notification_brand, R.mipmap.fenvira_launcher})
            assertNotNull(BitmapFactory.decodeResource(activity.getResources(), id));
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        MainActivity activity = Page.launch().get();
        shadowOf(activity.web).setCanGoBack(true);
        // No navigation surface is open, so back falls through to the WebView history and goBack
        // runs once.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.web).setCanGoBack(false);
        // With no history left, back reaches Activity.onBackPressed, which finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
