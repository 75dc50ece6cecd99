// Stand-in for the Google Mobile Ads SDK (no ad server exists here):
// a grey placeholder bar the size of its AdSize that shows the word "Ad" once an ad was
// requested.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize = null;
    private String adUnitId = null;
    private AdRequest adRequest = null;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size the view takes no room, like a banner that has nothing to show.
        float density = getResources().getDisplayMetrics().density;
        int width = adSize == null ? 0 : Math.round(adSize.getWidth() * density);
        int height = adSize == null ? 0 : Math.round(adSize.getHeight() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adRequest != null) {
            textPaint.setTextSize(getHeight() / 2f);
            float baseline = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f;
            canvas.drawText("Ad", getWidth() / 2f, baseline, textPaint);
        }
    }
}
