/*
 * Robolectric tests that drive MainActivity's export and download message handlers and its web
 * file chooser, and check their JSON replies, cache files, gallery rows and toasts. Export
 * messages carry an id and an action; each is sent with a Page, and the reply is read back with
 * p.last(). Download messages return their reply directly. Provider stands in for both the media
 * store and a picker's document provider. It shares the static fields added, changed and store
 * with the tests, so a test must set store before registering Provider.
 */
package com.fenvira.app;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Video.Media;
import android.webkit.WebChromeClient.FileChooserParams;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Reply that every accepted export or download step is expected to give.
     */
    static final String OK = "{\"ok\":true}";
    /**
     * Copies of the values the app passed to insert and to update. They are static because
     * Robolectric builds Provider itself, so the tests can only read them from here.
     */
    static ContentValues added, changed;
    /**
     * The one file that openFile serves for any uri: the gallery target in the download test and
     * the picked video's bytes in the picker test.
     */
    static File store;

    /** The media provider of the host, and a picker's document provider. */
    public static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * Appending "7" hands the app a row uri that it can open for writing and later update.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { added = new ContentValues(v); return Uri.withAppendedPath(uri, "7"); }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { changed = new ContentValues(v); return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string the app asks for, such as "r" or "w", is turned into
            // ParcelFileDescriptor flags, so this one file serves both reads and writes.
            return ParcelFileDescriptor.open(store, ParcelFileDescriptor.parseMode(mode));
        }
    }

    static void await(BooleanSupplier done) throws Exception {
        // Idles the main looper and sleeps 10 ms, at most 500 times (about five seconds). It
        // returns quietly on timeout, so the assertion that follows is what reports a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    }

    /**
     * rest starts with the quoted action name and may add fields. For example, rest
     * "\"read\",\"offset\":0" sends {"id":"…","action":"read","offset":0}.
     */
    static String export(MainActivity a, Page p, String id, String rest) {
        a.export.message("{\"id\":\"" + id + "\",\"action\":" + rest + "}", p);
        return p.last();
    }

    @Test
    public void exportTakesChunksInOrderAndRefusesLandscape() throws Exception {
        MainActivity a = Page.launch().get();
        Page p = new Page();
        String id = UUID.randomUUID().toString(), input = "\"input\",\"track\":\"video\",\"size\":3";
        assertEquals(OK, export(a, p, id, "\"start\""));
        // A read right after start is refused as not ready, and the next read for the same id
        // reports the export as expired.
        assertEquals("{\"error\":\"Export is not ready.\"}", export(a, p, id, "\"read\",\"offset\":0"));
        assertEquals("{\"error\":\"Export expired.\"}", export(a, p, id, "\"read\",\"offset\":0"));
        // After expiry the same id needs a fresh start and input before chunks are taken.
        export(a, p, id, "\"start\"");
        export(a, p, id, input);
        // Sequence 1 arrives while 0 is expected, so the chunk is refused.
        assertEquals("{\"error\":\"Invalid transfer sequence.\"}", export(a, p, id, "\"chunk\",\"sequence\":1,\"data\":\"AAEC\""));
        // After that refusal, no fenvira-export- file may be left in the cache directory.
        assertEquals(0, a.getCacheDir().list((d, n) -> n.startsWith("fenvira-export-")).length);
        // "AAEC" carries the three bytes 0, 1, 2 that the next assertions read back, matching the
        // declared size of 3.
        for (String step : new String[]{"\"start\"", input, "\"chunk\",\"sequence\":0,\"data\":\"AAEC\"", "\"end\""})
            assertEquals(OK, export(a, p, id, step));
        File video = a.getCacheDir().listFiles((d, n) -> n.matches("fenvira-export-.*\\.media"))[0];
        assertArrayEquals(new byte[]{0, 1, 2}, Files.readAllBytes(video.toPath()));
        String path = video.getAbsolutePath();
        // Registers 1280 by 720 at rotation 0, which is landscape. The 5000 ms duration is under
        // two minutes, so only the orientation can cause the refusal asserted below.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "5000");
        assertEquals("{\"error\":\"Choose a vertical video no longer than 2 minutes.\"}", export(a, p, id, "\"run\",\"settings\":{}"));
    }

    @Test
    public void downloadIsSavedToTheGallery() throws Exception {
        MainActivity a = Page.launch().get();
        // A download started in the web view makes the page run a script that mentions
        // window.FenviRaDownload.
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://store.example/v.mp4", "agent", null, "video/mp4", 3);
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("window.FenviRaDownload"));
        store = File.createTempFile("gallery", ".mp4");
        // Registers Provider under the authority "media" so that the app's gallery insert reaches
        // it.
        Robolectric.setupContentProvider(Provider.class, "media");
        String start = "{\"action\":\"start\",\"id\":\"d\",\"mime\":\"video/mp4\",\"name\":\"a b.mp4\",\"size\":";
        String chunk = "{\"action\":\"chunk\",\"id\":\"d\",\"sequence\":0,\"data\":\"AAEC\"}";
        // A start declaring 2 bytes is accepted, but the 3-byte chunk then fails with an invalid
        // size. Both replies are concatenated into one string.
        assertEquals(OK + "{\"error\":\"Invalid download size.\"}", a.download.message(start + "2}") + a.download.message(chunk));
        for (String m : new String[]{start + "3}", chunk, "{\"action\":\"end\",\"id\":\"d\"}"}) assertEquals(OK, a.download.message(m));
        // Saving ends in a toast, so the test waits for one before checking the provider.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Video saved to gallery", ShadowToast.getTextOfLatestToast());
        // The space in "a b.mp4" becomes a hyphen in the stored display name.
        assertEquals("a-b.mp4", added.getAsString(Media.DISPLAY_NAME));
        assertEquals("Movies/FenviRa", added.getAsString(Media.RELATIVE_PATH));
        // The row is inserted as pending (1) and then updated to not pending (0), which shows the
        // insert, write and update order.
        assertEquals(1, (int) added.getAsInteger(Media.IS_PENDING));
        assertEquals(0, (int) changed.getAsInteger(Media.IS_PENDING));
        assertArrayEquals(new byte[]{0, 1, 2}, Files.readAllBytes(store.toPath()));
    }

    /**
     * Registers a video track of the given size and metadata for uri. It then opens the chooser,
     * answers the request with uri, and returns the first array handed to the callback, which may
     * be null.
     */
    static Uri[] pick(MainActivity a, String uri, int width, int height) throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri), MediaFormat.createVideoFormat("video/avc", width, height), new byte[0]);
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_DURATION, "5000");
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
        List<Uri[]> got = new ArrayList<>();
        // The chooser must report that it took the request.
        assertTrue(shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, got::add, new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"video/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return request; }
        }));
        // The result is delivered against the same request intent that createIntent returned.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        await(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void pickedVideoReachesThePageThroughTheFileProvider() throws Exception {
        MainActivity a = Page.launch().get();
        store = File.createTempFile("picked", ".mp4");
        Files.write(store.toPath(), new byte[]{4, 5, 6});
        // The authority "picker" matches the uris passed to pick below.
        Robolectric.setupContentProvider(Provider.class, "picker");
        // 720 wide by 1280 high, so this video is portrait.
        Uri[] ready = pick(a, "content://picker/portrait", 720, 1280);
        // The picked video is handed on through the app's own FileProvider under
        // /prepared/fenvira-, and reading it back yields the bytes written to store.
        assertEquals("com.fenvira.app.fileprovider", ready[0].getAuthority());
        assertTrue(ready[0].getPath().startsWith("/prepared/fenvira-"));
        try (java.io.InputStream in = a.getContentResolver().openInputStream(ready[0])) { assertArrayEquals(new byte[]{4, 5, 6}, in.readAllBytes()); }
        // A landscape pick gives the page null instead of uris and shows a toast.
        assertNull(pick(a, "content://picker/landscape", 1280, 720));
        assertEquals("Choose a vertical video. Landscape and square videos are not supported.", ShadowToast.getTextOfLatestToast());
    }
}
