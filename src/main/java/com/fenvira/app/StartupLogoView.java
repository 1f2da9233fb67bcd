/*
 * Shows the startup logo fitted and centred in the view, with a pulsing play button. The
 * constructor decodes the logo once and scans a middle region of its pixels for a colour range to
 * find the button's bounds. onDraw paints the logo with that area cut out and redraws the button
 * scaled around its centre. A repeating animator drives the scale while the window is visible, and
 * each tick redraws the view.
 */
package com.fenvira.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.view.View;

final class StartupLogoView extends View {
    private final Bitmap bitmap;
    /**
     * Padded bounds of the matched pixels in bitmap coordinates, or null when nothing matched, in
     * which case onDraw draws the logo unchanged.
     */
    private final Rect play;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * One cycle runs 0.9 up to 1.04 and back to 0.9, so each repeat starts where the last ended
     * without a jump.
     */
    private final ValueAnimator pulse = ValueAnimator.ofFloat(0.9f, 1.04f, 0.9f);
    private float scale = 1f;

    StartupLogoView(Context context) {
        super(context);
        var options = new BitmapFactory.Options();
        // Turning off density scaling keeps the bitmap at the resource's own pixel size, so the
        // scanned bounds match the source coordinates onDraw later uses.
        options.inScaled = false;
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fenvira_startup, options);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Minimums start at the far edge and maximums at 0, so the first match sets both; with no
        // match maxX stays 0, below minX.
        int minX = width;
        int minY = height;
        int maxX = 0;
        int maxY = 0;
        // Find the bounds of the yellow play button in the logo
        for (int y = (int) (height * .3); y < height * .65; y++) {
            for (int x = (int) (width * .4); x < width * .85; x++) {
                int color = bitmap.getPixel(x, y);
                // A pixel counts when it is nearly opaque with high red and green and low blue.
                if (Color.alpha(color) > 200 && Color.red(color) > 160 && Color.green(color) > 120 && Color.blue(color) < 100) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // Right and bottom are exclusive in Rect, so +3 covers the last pixel plus 2 px of
        // padding; matches spanning x 500..600 give left 498, right 603.
        play = maxX > minX ? new Rect(minX - 2, minY - 2, maxX + 3, maxY + 3) : null;
        pulse.setDuration(1300);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> {
            scale = (Float) animation.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller ratio fits the whole bitmap; a 1000x1000 logo in a 1080x1920 view gives 1.08
        // and a vertical offset of (1920 - 1080) / 2 = 420.
        float fitted = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        canvas.save();
        canvas.translate((getWidth() - bitmap.getWidth() * fitted) / 2, (getHeight() - bitmap.getHeight() * fitted) / 2);
        canvas.scale(fitted, fitted);
        if (play == null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } else {
            canvas.save();
            // Both calls exclude the button rectangle, so the static logo is drawn only around it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) canvas.clipOutRect(play); else canvas.clipRect(play, Region.Op.DIFFERENCE);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.restore();
            paint.setColor(Color.BLACK);
            // Filling the hole with black hides the gap when the scaled button is smaller than its
            // original area.
            canvas.drawRect(play, paint);
            float x = play.exactCenterX(), y = play.exactCenterY();
            // Same centre, size times scale: a 100 px wide area at 1.04 becomes 104 px, 2 px past
            // each side.
            RectF target = new RectF(x - play.width() * scale / 2, y - play.height() * scale / 2, x + play.width() * scale / 2, y + play.height() * scale / 2);
            canvas.drawBitmap(bitmap, play, target, paint);
        }
        canvas.restore();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Running only while visible stops the animator invalidating a hidden view.
        if (visibility == VISIBLE) pulse.start(); else pulse.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        pulse.cancel();
        super.onDetachedFromWindow();
    }
}
