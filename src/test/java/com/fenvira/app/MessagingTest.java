/*
 * Feeds data messages straight into FenviRaMessagingService and reads the posted notifications by
 * tag, against a StoreServer started fresh for each test with a session value. The card JSON's
 * kind decides what is posted, and tracking pushes start and stop DeliveryTrackingService. A
 * switch-off sent through the page bridge silences cards, and a new token sets a refresh flag.
 */
package com.fenvira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import example.store.StoreServer;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private StoreServer store;
    private FenviRaMessagingService service;

    @Before public void setUp() throws Exception {
        store = StoreServer.start("session");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 20 PNG is stored under the campaign media path, so a promotion's image has
        // something to decode.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        store.media.put("/campaign-media/sale.png", png.toByteArray());
        // Built through Robolectric so that onCreate runs as it would on a device.
        service = Robolectric.buildService(FenviRaMessagingService.class).create().get();
    }

    @After public void stopStore() { store.stop(); }

    /** A data message as Google's messaging server hands it to the service. */
    private void receive(String tag, String title, String card, boolean high) {
        // The event_id also serves as the notification tag that posted looks up, and card carries
        // the JSON text whose kind picks the card.
        Bundle data = new Bundle();
        data.putString("event_id", tag);
        data.putString("title", title);
        data.putString("body", "Body");
        data.putString("card", card);
        // Only high-priority messages carry google.priority.
        if (high) data.putString("google.priority", "high");
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Every card is looked up under id 1, with the event id as its tag.
     */
    private Notification posted(String tag) { return shadowOf(manager).getNotification(tag, 1); }

    @Test
    public void messagesBecomeCardsByKind() {
        // For a vendor card the title is built from the reference, the text puts product and
        // amount on two lines, and the second action accepts the order.
        receive("order:42:paid", "New FenviRa order", "{\"kind\":\"vendor\",\"reference\":\"R7\",\"product\":\"Pizza\",\"amount\":\"12.00\"}", false);
        Notification vendor = posted("order:42:paid");
        assertEquals("fenvira_vendor_v3", vendor.getChannelId());
        assertEquals("New order · #R7", vendor.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pizza\n12.00", vendor.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Accept order", vendor.actions[1].title.toString());
        // A rider offer with this expires_at leaves no card under its tag.
        receive("offer:7:new", "Delivery request", "{\"kind\":\"rider\",\"expires_at\":1000}", false);
        assertNull(posted("offer:7:new"));
        // The promotion image is fetched from the store's campaign media and ends up as the card's
        // picture extra.
        receive("campaign:1", "Sale", "{\"kind\":\"promotion\",\"image\":\"https://store.example/campaign-media/sale.png\"}", false);
        Notification promotion = posted("campaign:1");
        assertEquals("fenvira_promotion_v3", promotion.getChannelId());
        assertNotNull(promotion.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void trackingPushesStartAndStopTracking() {
        // A high-priority tracking push starts the tracking service with the order id as its
        // "order" extra and posts no card of its own.
        receive("order:9:moving", "On the way", "{\"kind\":\"tracking\",\"order_id\":\"9\"}", true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("9", started.getStringExtra("order"));
        assertNull(posted("order:9:moving"));
        // The started service is run so that the later push has a running service to stop.
        Robolectric.buildService(DeliveryTrackingService.class, started).create().startCommand(0, 1);
        // A general push for the same order id stops tracking, even though it is not of the
        // tracking kind.
        receive("order:9:delivered", "Item delivered", "{\"kind\":\"general\",\"order_id\":\"9\"}", false);
        assertEquals(DeliveryTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchOffSilencesCardsAndNewTokenFlagsRefresh() {
        MainActivity activity = Page.launch().get();
        // The switch goes through the page bridge as a push-setting request, with a Page
        // collecting the reply.
        activity.services.message("{\"id\":\"1\",\"action\":\"push-setting\",\"enabled\":false}", new Page());
        receive("news:1", "News", "{}", false);
        assertNull(posted("news:1"));
        // The test checks only that a new token raises the refresh flag in the fenvira_push
        // preferences.
        service.onNewToken("token");
        assertTrue(app.getSharedPreferences("fenvira_push", 0).getBoolean("refresh", false));
    }

    @Test
    public void storeImagesComeOnlyFromTheStoresMedia() {
        // An image comes only over https from the store host, on its default port, with no user
        // info and under the campaign media path; each URL below breaks one of these rules and
        // must give null.
        assertNotNull(NotificationCards.image(app, "https://store.example/campaign-media/sale.png"));
        for (String url : new String[]{"http://store.example/campaign-media/sale.png", "https://other.example/campaign-media/sale.png",
                "https://store.example:8443/campaign-media/sale.png", "https://user@store.example/campaign-media/sale.png",
                "https://store.example/private/sale.png"})
            assertNull(url, NotificationCards.image(app, url));
    }
}
