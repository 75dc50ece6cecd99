package com.ixterio.animalsgame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that frees its bitmap as soon as no RecyclingImageView shows it any more, so
 * the large background pictures do not wait for the garbage collector.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable
{
    private int displayCount = 0;
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap)
    {
        super(res, bitmap);
    }

    public void setIsDisplayed(boolean isDisplayed)
    {
        if (isDisplayed)
        {
            displayCount++;
            hasBeenDisplayed = true;
        }
        else
            displayCount--;

        // A drawable not shown yet keeps its bitmap, so it can still be put on a view.
        if (displayCount <= 0 && hasBeenDisplayed && getBitmap() != null && !getBitmap().isRecycled())
            getBitmap().recycle();
    }
}
