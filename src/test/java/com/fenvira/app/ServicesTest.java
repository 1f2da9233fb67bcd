/*
 * Sends JSON requests through the NativeServices page bridge and compares each reply string
 * exactly, after the main looper has run. Each reply echoes the request's id. The tests cover
 * secure playback, the system bar theme, the push switch and status, Google sign-in through a
 * stubbed credential service, the push permission and token flow, the notification button hand-off
 * and delivery tracking. Every test starts from a launched activity with the store page loaded.
 */
package com.fenvira.app;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.graphics.Color;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * A rejected request is answered with an empty id rather than its own, as in the blue theme
     * case with id 3.
     */
    private static final String INVALID = "{\"id\":\"\",\"error\":\"Invalid request.\"}";
    private final Page page = new Page();
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ShadowApplication host = shadowOf(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() { controller = Page.launch(); activity = controller.get(); }

    private String send(String id, String action, String rest) {
        // Fields are spliced in as raw JSON, and rest starts with its own comma when it is not
        // empty.
        activity.services.message("{\"id\":\"" + id + "\",\"action\":\"" + action + "\"" + rest + "}", page);
        return page.last();
    }

    private static String reply(String id, String field, String value) {
        // The value goes in raw, so strings are passed already quoted and booleans or objects
        // bare.
        return "{\"id\":\"" + id + "\",\"" + field + "\":" + value + "}";
    }

    @Test public void protectedPlaybackSetsSecureFlag() {
        // The reply echoes the new state, and the window's flags show whether FLAG_SECURE is set.
        assertEquals(reply("1", "secure", "true"), send("1", "protected-playback", ",\"enabled\":true"));
        assertEquals(FLAG_SECURE, activity.getWindow().getAttributes().flags & FLAG_SECURE);
        assertEquals(reply("2", "secure", "false"), send("2", "protected-playback", ",\"enabled\":false"));
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_SECURE);
    }

    @Test public void systemBarsFollowTheme() {
        // complete carries the quoted string "true", not a JSON boolean.
        assertEquals(reply("1", "complete", "\"true\""), send("1", "system-bars", ",\"theme\":\"light\""));
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        send("2", "system-bars", ",\"theme\":\"dark\"");
        // The dark theme paints the charcoal colour, which the test expects to be this fixed ARGB
        // value.
        assertEquals(0xFF26282B, activity.getWindow().getStatusBarColor());
        // Only light and dark are accepted; blue gets the invalid reply and leaves the bar as it
        // was.
        assertEquals(INVALID, send("3", "system-bars", ",\"theme\":\"blue\""));
        assertEquals(0xFF26282B, activity.getWindow().getStatusBarColor());
    }

    @Test public void pushSettingAndStatus() {
        assertEquals(reply("1", "complete", "\"true\""), send("1", "push-setting", ",\"enabled\":false"));
        // The switch is stored as "enabled" in the fenvira_notification_settings preferences.
        assertEquals(false, app.getSharedPreferences("fenvira_notification_settings", 0).getBoolean("enabled", true));
        // push-status reports the system setting rather than the stored switch: it still says true
        // after the switch is off, and says false only once the notification manager reports
        // notifications disabled.
        assertEquals(reply("2", "enabled", "true"), send("2", "push-status", ""));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(reply("3", "enabled", "false"), send("3", "push-status", ""));
    }

    @Test public void googleSignInOneAtATime() throws Exception {
        IGetCredentialCallback[] open = new IGetCredentialCallback[1];
        String[] asked = new String[1];
        // The credential system service is replaced by a proxy that records the request text and
        // keeps the callback, so the test decides when and how sign-in ends.
        ShadowServiceManager.addBinderService("credential", ICredentialManager.class, (ICredentialManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ICredentialManager.class}, (p, m, a) -> {
                    asked[0] = a[0].toString();
                    open[0] = (IGetCredentialCallback) a[1];
                    return null;
                }));
        // The nonce must be lowercase hex, so the same 64 characters in uppercase are rejected as
        // invalid.
        assertEquals(INVALID, send("1", "google", ",\"nonce\":\"" + "0123456789ABCDEF".repeat(4) + "\""));
        String nonce = "0123456789abcdef".repeat(4);
        send("2", "google", ",\"nonce\":\"" + nonce + "\"");
        // The accepted request gets no reply yet; the only reply so far is the invalid one.
        assertEquals(1, page.replies.size());
        assertTrue(asked[0].contains(nonce));
        // While a sign-in is open, another one is refused at once under its own id.
        assertEquals(reply("3", "error", "\"Google sign-in is already open.\""), send("3", "google", ",\"nonce\":\"" + nonce + "\""));
        GoogleIdTokenCredential token = new GoogleIdTokenCredential("a@b.c", "tok", null, null, null, null, null);
        // Completing the stored callback with a Google ID token answers request 2 with the token
        // text and frees the slot for the next sign-in.
        open[0].onResponse(new GetCredentialResponse(new Credential(token.getType(), token.getData())));
        assertEquals(reply("2", "credential", "\"tok\""), page.last());
        send("4", "google", ",\"nonce\":\"" + nonce + "\"");
        // A cancellation error answers request 4 with a generic retry message.
        open[0].onError("android.credentials.GetCredentialException.TYPE_USER_CANCELED", null);
        assertEquals(reply("4", "error", "\"Google sign-in was cancelled or unavailable. Please try again.\""), page.last());
    }

    @Test public void pushAsksPermissionThenToken() throws Exception {
        send("1", "push", "");
        // The first push asks for POST_NOTIFICATIONS under NativeServices.PERMISSION.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NativeServices.PERMISSION, asked.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked.requestedPermissions);
        // A second push while the prompt is open is refused under its own id.
        assertEquals(reply("2", "error", "\"Notification permission is already open.\""), send("2", "push", ""));
        // -1 is PackageManager.PERMISSION_DENIED, so the waiting request 1 gets the not-allowed
        // error.
        activity.onRequestPermissionsResult(NativeServices.PERMISSION, asked.requestedPermissions, new int[]{-1});
        assertEquals(reply("1", "error", "\"Notifications were not allowed.\""), page.last());
        // Android installs the manifest's providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // With the permission granted, the next push goes past the prompt to the token request.
        host.grantPermissions(POST_NOTIFICATIONS);
        int before = page.replies.size();
        activity.services.message("{\"id\":\"3\",\"action\":\"push\"}", page);
        // The answer comes back off the main thread, so the loop idles and sleeps for up to 1000
        // rounds of 10 ms, about ten seconds, until a new reply appears.
        for (int i = 0; i < 1000 && page.replies.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(reply("3", "error", "\"Notifications are unavailable. Please try again.\""), page.last());
    }

    @Test public void notificationButtonOpensCardOnce() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify("t", 1, new Notification());
        // The saved intent of the rider card's accept button is launched the way Android would
        // launch it on a tap.
        Intent button = shadowOf(NotificationActionActivity.pending(app, new JSONObject("{\"kind\":\"rider\"}"), "t", "accept")).getSavedIntent();
        Robolectric.buildActivity(NotificationActionActivity.class, button).setup();
        // Opening it cancels notification "t" and starts MainActivity.
        assertEquals(0, shadowOf(manager).size());
        Intent opened = host.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // newIntent reaches onNewIntent, which replaces the activity's intent with the opened one.
        controller.newIntent(opened);
        // The card comes back with the chosen action added, and consume hands it out only once, so
        // the second call gets null.
        assertEquals(reply("1", "notification", "{\"kind\":\"rider\",\"action\":\"accept\"}"), send("1", "notification-open", ",\"consume\":true"));
        assertEquals(reply("2", "notification", "null"), send("2", "notification-open", ",\"consume\":true"));
        manager.notify("t", 1, new Notification());
        // The later action cancels the card too but opens no activity.
        Robolectric.buildActivity(NotificationActionActivity.class, button.putExtra("action", "later")).setup();
        assertEquals(0, shadowOf(manager).size());
        assertNull(host.getNextStartedActivity());
    }

    @Test public void deliveryStartsAndStopsTracking() {
        assertEquals(reply("1", "complete", "\"true\""), send("1", "delivery", ",\"orderId\":\"A1\""));
        Intent started = host.getNextStartedService();
        assertEquals(DeliveryTrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals("A1", started.getStringExtra("order"));
        // An order id containing a space starts no service.
        send("2", "delivery", ",\"orderId\":\"A 1\"");
        assertNull(host.getNextStartedService());
        // delivery-stop stops the tracking service that the first request started.
        assertEquals(reply("3", "complete", "\"true\""), send("3", "delivery-stop", ""));
        assertEquals(DeliveryTrackingService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
    }
}
