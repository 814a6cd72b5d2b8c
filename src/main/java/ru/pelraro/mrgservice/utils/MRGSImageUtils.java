package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;

public class MRGSImageUtils {

    /**
     * How many times the image is larger than the target in its tighter dimension (at least 1).
     */
    public static float getScaleFactor(int width, int height, int targetWidth, int targetHeight) {
        // With no usable target size, the image is treated as needing no reduction.
        if (targetWidth <= 0 || targetHeight <= 0) {
            return 1;
        }
        // Example: a 1000x500 image for a 200x200 target gives min(5, 2.5) = 2.5. The smaller
        // ratio keeps both dimensions at least as large as the target.
        float factor = Math.min((float) width / targetWidth, (float) height / targetHeight);
        // An image already smaller than the target gives 1, never a fraction.
        return Math.max(factor, 1);
    }

    /**
     * Scales the bitmap to fit inside the target size, keeping its proportions.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        if (bitmap == null || targetWidth <= 0 || targetHeight <= 0) {
            return bitmap;
        }
        // Example: 400x200 into 100x100 gives a scale of min(0.25, 0.5) = 0.25, so the result is
        // 100x50. A smaller image is scaled up.
        float scale = Math.min((float) targetWidth / bitmap.getWidth(), (float) targetHeight / bitmap.getHeight());
        // Each side is at least 1 pixel, because createScaledBitmap rejects a size of 0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
