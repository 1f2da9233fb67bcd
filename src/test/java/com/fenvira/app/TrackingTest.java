/*
 * Runs DeliveryTrackingService against a StoreServer whose orders map sets each order's status,
 * and reads the card the service posts under DeliveryTrackingService.ID. Tracking starts the way
 * the page starts it, through the delivery bridge request. Each poll runs on its own thread, so
 * card waits until the text changes. Signed-in tracking moves from distance and ETA to arrival and
 * stops once the order is delivered; an unknown order stops the service, and with no cookies it
 * waits instead.
 */
package com.fenvira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.test.core.app.ApplicationProvider;

import example.store.StoreServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Static so the static helpers can reach it; it is replaced before each test.
     */
    static StoreServer store;

    /**
     * The server's session value matches the session cookie the tests set for HOME.
     */
    @Before public void startStore() throws Exception { store = StoreServer.start("rider-session"); }

    @After public void stopStore() { store.stop(); }

    /** Starts tracking the order as the page does, and runs the service that it starts as Android would. */
    private static ServiceController<DeliveryTrackingService> track(String order) {
        MainActivity activity = Page.launch().get();
        activity.services.message("{\"id\":\"1\",\"action\":\"delivery\",\"orderId\":\"" + order + "\"}", new Page());
        Intent started = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedService();
        // startCommand with flags 0 and start id 1 runs onStartCommand as Android would after
        // startService.
        return Robolectric.buildService(DeliveryTrackingService.class, started).create().startCommand(0, 1);
    }

    /** Waits for the poll that runs on its own thread to post its card. */
    private static Notification card(ServiceController<DeliveryTrackingService> service, String before) throws Exception {
        NotificationManager manager = ApplicationProvider.getApplicationContext().getSystemService(NotificationManager.class);
        // Up to 200 rounds of 25 ms, about five seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification card = shadowOf(manager).getNotification(DeliveryTrackingService.ID);
            // A service that stopped itself yields null, which is how the tests see tracking end.
            if (shadowOf(service.get()).isStoppedBySelf()) return null;
            // Only a card whose text differs from before is returned, so the card from the
            // previous poll is skipped.
            if (card != null && !before.equals(text(card))) return card;
            Thread.sleep(25);
        }
        throw new AssertionError("no card after " + before);
    }

    private static String text(Notification card) { return String.valueOf(card.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    @Test
    public void signedInTrackingShowsDistanceProgressAndArrival() throws Exception {
        // The session cookie is set for the store host, so tracking runs signed in.
        CookieManager.getInstance().setCookie(MainActivity.HOME, "session=rider-session");
        store.orders.put("A1", "{\"status\":\"on_the_way\",\"eta_minutes\":15,\"distance_km\":5}");
        ServiceController<DeliveryTrackingService> service = track("A1");
        Notification card = card(service, "Updating arrival estimate…");
        assertEquals("15 min away · 5.0 km", text(card));
        store.orders.put("A1", "{\"status\":\"on_the_way\",\"eta_minutes\":6,\"distance_km\":2}");
        // Advancing the main looper clock by 45 seconds brings on the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        card = card(service, text(card));
        assertEquals("6 min away · 2.0 km", text(card));
        assertEquals(60, card.extras.getInt(Notification.EXTRA_PROGRESS));
        // An arrival time alone switches the card to the arrived title with full progress, even
        // though the status still reads on the way.
        store.orders.put("A1", "{\"status\":\"on_the_way\",\"delivery_arrived_at\":1700000000}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        card = card(service, text(card));
        assertEquals("Rider arrived", String.valueOf(card.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(100, card.extras.getInt(Notification.EXTRA_PROGRESS));
        store.orders.put("A1", "{\"status\":\"delivered\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // Once delivered, the service stops itself, so card returns null instead of a new card.
        assertEquals(null, card(service, text(card)));
    }

    @Test
    public void unknownOrderStopsAndMissingCookiesWait() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.HOME, "session=rider-session");
        // B404 is missing from the server's orders, so the service stops itself.
        assertEquals(null, card(track("B404"), "Updating arrival estimate…"));
        // With the cookies cleared there is no session; the service keeps running and shows a
        // waiting card instead of stopping.
        CookieManager.getInstance().removeAllCookies(null);
        ServiceController<DeliveryTrackingService> service = track("A1");
        assertEquals("Waiting for a fresh rider location", text(card(service, "Updating arrival estimate…")));
        assertTrue(!shadowOf(service.get()).isStoppedBySelf());
    }
}
