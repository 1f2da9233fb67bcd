/*
 * Builds the notifications for pushed cards and downloads their pictures. builder sets the title,
 * body, sub-text, category, progress, style and buttons from the card's kind. The tap and every
 * button go through NotificationActionActivity with the card, tag and an action word. image
 * fetches pictures from allowed store paths under size limits, and collage merges up to three of
 * them into one banner. The messaging service passes the result back to builder for a second post.
 * A cached brand bitmap is the large icon when there is no picture.
 */
package com.fenvira.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationCards {
    static final int ORANGE = 0xFFFF8A00;
    
    /**
     * Cached 128x128 brand icon, rebuilt when missing or recycled.
     */
    private static Bitmap branding;

    /**
     * A null image gives the text-only version with the brand icon. A non-null image becomes a
     * square thumbnail and, for promotions, the expanded picture.
     */
    static NotificationCompat.Builder builder(Context context, String channelId, String title, String text, JSONObject card, String tag, Bitmap image) {
        String kind = card.optString("kind", "general");
        String body = text == null ? "" : text;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.fenvira_icon)
            .setColor(ORANGE)
            .setColorized(false)
            .setContentIntent(NotificationActionActivity.pending(context, card, tag, "view"))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setLargeIcon(image == null ? brand(context) : thumbnail(image));
        if ("vendor".equals(kind)) {
            String reference = card.optString("reference");
            // Vendor cards replace the pushed title and text with card fields; for example,
            // reference "A12" gives "New order · #A12", and product falls back to the pushed body.
            title = "New order" + (reference.isEmpty() ? "" : " · #" + reference);
            body = lines(card.optString("product", body), card.optString("details"), card.optString("amount"));
            builder.setSubText("Your shop").setCategory(NotificationCompat.CATEGORY_EVENT);
        } else if ("rider".equals(kind)) {
            // The labelled lines are never blank, so they appear even when a field is empty. The
            // nearby and route values are joined onto one line with a space.
            body = lines(
                "Pickup: " + card.optString("pickup"),
                "Deliver to: " + card.optString("dropoff"),
                lines(card.optString("nearby"), card.optString("route")).replace('\n', ' '),
                "Earnings: " + card.optString("earnings", "Shown in app")
            );
            long expires = card.optLong("expires_at");
            // The countdown and timeout are set only while the request is live. setTimeoutAfter
            // removes the notification at expiry, and the chronometer counts down to the same
            // instant.
            if (expires > System.currentTimeMillis()) {
                builder.setTimeoutAfter(expires - System.currentTimeMillis())
                    .setWhen(expires)
                    .setUsesChronometer(true)
                    .setChronometerCountDown(true);
            }
            builder.setSubText("Delivery request").setCategory(NotificationCompat.CATEGORY_EVENT);
        } else if ("tracking".equals(kind) || "arrival".equals(kind)) {
            builder.setSubText("arrival".equals(kind) ? "At your delivery point" : "Live delivery")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);
            // Progress is clamped to 0 to 100, so 130 shows full and -5 shows empty. A tracking
            // card without progress gets an indeterminate bar, and an arrival card gets none.
            if (card.has("progress")) {
                builder.setProgress(100, Math.max(0, Math.min(100, card.optInt("progress"))), false);
            } else if ("tracking".equals(kind)) {
                builder.setProgress(100, 0, true);
            }
        } else if ("promotion".equals(kind)) {
            builder.setSubText("Picks & updates").setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
        }
        builder.setContentTitle(title).setContentText(body);
        // Only promotions with an image use the big picture style, and it hides the large icon
        // when expanded.
        if (image != null && "promotion".equals(kind)) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(image)
                .bigLargeIcon((Bitmap) null)
                .setBigContentTitle(title)
                .setSummaryText(body));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
        if ("vendor".equals(kind) || "rider".equals(kind)) {
            boolean rider = "rider".equals(kind);
            builder.addAction(0, rider ? "View request" : "View order", NotificationActionActivity.pending(context, card, tag, "view"));
            builder.addAction(0, rider ? "Accept delivery" : "Accept order", NotificationActionActivity.pending(context, card, tag, "accept"));
        } else if ("promotion".equals(kind)) {
            builder.addAction(0, card.has("campaign_id") ? "Open" : "View picks", NotificationActionActivity.pending(context, card, tag, "view"));
            builder.addAction(0, "Later", NotificationActionActivity.pending(context, card, tag, "later"));
        } else if ("tracking".equals(kind) || "arrival".equals(kind)) {
            builder.addAction(0, "Track rider", NotificationActionActivity.pending(context, card, tag, "view"));
            builder.addAction(0, "Contact rider", NotificationActionActivity.pending(context, card, tag, "contact"));
        }
        return builder;
    }

    /**
     * Trims each value and joins the non-blank ones with newlines; for example, lines(" a ", "",
     * "b") gives "a\nb", and all-blank input gives "".
     */
    private static String lines(String... values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(value.trim());
        }
        return out.toString();
    }

    private static Bitmap brand(Context context) {
        if (branding != null && !branding.isRecycled()) return branding;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the resource at its stored size so that it is scaled only once, into the 128x128
        // icon.
        options.inScaled = false;
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.fenvira_notification_brand, options);
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (source != null) {
            canvas.drawBitmap(source, null, new RectF(0, 0, 128, 128), paint);
            source.recycle();
        }
        branding = bitmap;
        return bitmap;
    }

    /**
     * Center-crops to a square and scales it to 128x128; for example, a 200x100 source gives side
     * 100, left 50 and top 0. The source is not recycled because builder also uses it as the big
     * picture.
     */
    private static Bitmap thumbnail(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float side = Math.min(source.getWidth(), source.getHeight());
        float left = (source.getWidth() - side) / 2f;
        float top = (source.getHeight() - side) / 2f;
        canvas.drawBitmap(source, new Rect((int) left, (int) top, (int) (left + side), (int) (top + side)), new RectF(0, 0, 128, 128), paint);
        return output;
    }

    static Bitmap collage(Context context, JSONObject card) {
        JSONArray values = card.optJSONArray("images");
        // With fewer than two listed images, the card's single image URL is fetched instead.
        if (values == null || values.length() < 2) return image(context, card.optString("image"));
        ArrayList<Bitmap> sources = new ArrayList<Bitmap>();
        // Only the first three URLs are tried, one after another, and failed downloads are
        // skipped. A single survivor is returned as is.
        for (int i = 0; i < Math.min(3, values.length()); i++) {
            Bitmap bitmap = image(context, values.optString(i));
            if (bitmap != null) sources.add(bitmap);
        }
        if (sources.isEmpty()) return null;
        if (sources.size() == 1) return sources.get(0);
        Bitmap output = Bitmap.createBitmap(1536, 1024, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(0xFFF3F1ED);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float gap = 16f;
        // Each image gets an equal share of the width after 24 px margins and 16 px gaps. Two
        // images give (1536 - 48 - 16) / 2 = 736 px, and three give 1456 / 3 ≈ 485 px.
        float card_width = (1536f - 48f - gap * (sources.size() - 1)) / sources.size();
        for (int i = 0; i < sources.size(); i++) {
            Bitmap source = sources.get(i);
            float left = 24f + i * (card_width + gap);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(new RectF(left, 24f, left + card_width, 1000f), 16f, 16f, paint);
            // Fits the image inside the 976 px tall card without cropping and centers it; for
            // example, a 1000x500 image in a 736 px card scales by 0.736 to 736x368.
            float scale = Math.min(card_width / source.getWidth(), 976f / source.getHeight());
            float width = source.getWidth() * scale;
            float height = source.getHeight() * scale;
            canvas.drawBitmap(source, null, new RectF(left + (card_width - width) / 2f, 24f + (976f - height) / 2f, left + (card_width + width) / 2f, 24f + (976f + height) / 2f), paint);
            // Sources are recycled after drawing, since only the collage is returned.
            source.recycle();
        }
        return output;
    }
    
    static Bitmap image(Context context, String url) {
        if (url == null || url.isEmpty()) return null;
        // Any exception, such as a timeout or a malformed URL, returns null, so callers see either
        // a bitmap or null.
        try {
            // Only the store's own media paths over HTTPS are fetched.
            // Rejects anything but HTTPS to the store host on the default port, and any URL with
            // user info, before a connection is opened.
            if (!MainActivity.trusted(url)) return null;
            String path = Uri.parse(url).getPath();
            // Besides the host check, the path must start with one of these media prefixes.
            if (path == null || (!path.startsWith("/product-thumbnails/") && !path.startsWith("/product-gallery/") && !path.startsWith("/campaign-media/") && !path.startsWith("/profile-images/") && !path.startsWith("/picks-media/"))) return null;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a redirect response fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36 FenviRaAndroid/0.1.14");
            connection.setRequestProperty("Accept", "image/*");
            // Cookies the WebView holds for the store are sent with the request.
            String cookie = CookieManager.getInstance().getCookie("https://store.example");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            try {
                // A declared length over 5,000,000 bytes is rejected at once. An unknown length
                // reads as -1 and passes, so the read loop enforces the same cap.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() > 5_000_000) return null;
                String contentType = connection.getContentType();
                if (contentType == null || !contentType.startsWith("image/")) return null;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] chunk = new byte[8192]; int read;
                    while ((read = input.read(chunk)) > 0) {
                        if (buffer.size() + read > 5_000_000) return null;
                        buffer.write(chunk, 0, read);
                    }
                }
                byte[] bytes = buffer.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // The first pass reads only the dimensions, and bytes that do not decode as an
                // image leave them unset.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
                // Doubles the sample size until the longer side fits in 1536 px; for example, a
                // 4000 px side gives 4000, then 2000, then 1000 at sample size 4.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1536) options.inSampleSize *= 2;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } finally { connection.disconnect(); }
        } catch (Exception ignored) { return null; }
    }
}
