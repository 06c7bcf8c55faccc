package com.lanrovia.mobile.android.app.radioid;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class BitmapManager {

    /**
     * Two-pass decode: the first pass reads only the bounds, the second decodes at the
     * power-of-two sample size picked from them.
     */
    static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int targetWidth, int targetHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the target.
     * Example: 300x300 with target 75x75 gives halves of 150, so 1 becomes 2 and stops at 2 (150/2
     * = 75 is not above 75).
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > targetHeight || width > targetWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > targetHeight && (halfWidth / inSampleSize) > targetWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

}
