// Stand-in for the publisher's shared utility library, which no registry serves.
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoaderFromResource {

    /**
     * Decodes the resource scaled down by the largest power of two that still leaves both sides
     * at least the requested size, so large art never sits in memory at full size.
     */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context context, Resources res, int resId,
                                                               int reqWidth, int reqHeight, Bitmap.Config config) {
        // The first pass reads only the size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Halving stops before a side drops below the requested size (or below one pixel).
        int inSampleSize = 1;
        int width = options.outWidth / 2;
        int height = options.outHeight / 2;
        while (width >= Math.max(reqWidth, 1) && height >= Math.max(reqHeight, 1)) {
            inSampleSize *= 2;
            width /= 2;
            height /= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
