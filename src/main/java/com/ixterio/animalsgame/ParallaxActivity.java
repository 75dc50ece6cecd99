package com.ixterio.animalsgame;

import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Three full-screen picture planes behind the layout. Tilting the device shifts them by
 * different amounts, the foreground most, so the background seems to have depth.
 */
public class ParallaxActivity extends BaseActivity implements SensorEventListener
{
    /**
     * The largest shift of a plane, in dp. Each plane overlaps the screen by this much on every
     * side, so a shift never shows its edge.
     */
    private static final float MAX_SHIFT_DP = 24f;
    /**
     * Share of the largest shift per plane: background, medium, foreground.
     */
    private static final float[] SHIFT_FACTORS = {0.3f, 0.6f, 1f};

    private final RecyclingImageView[] planes = new RecyclingImageView[3];

    /**
     * Puts the planes under the layout. Call it after every setContentView, which removes them.
     */
    public void initParallax()
    {
        FrameLayout content = findViewById(android.R.id.content);
        int overlap = (int) (MAX_SHIFT_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < planes.length; i++)
        {
            planes[i] = new RecyclingImageView(this, null);
            planes[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(-overlap, -overlap, -overlap, -overlap);
            content.addView(planes[i], i, params);
        }
    }

    public void setParallaxBackgroundPlane(Drawable drawable)
    {
        planes[0].setImageDrawable(drawable);
    }

    public void setParallaxMediumPlane(Drawable drawable)
    {
        planes[1].setImageDrawable(drawable);
    }

    public void setParallaxForegroundPlane(Drawable drawable)
    {
        planes[2].setImageDrawable(drawable);
    }

    /**
     * Lets the planes' bitmaps go while the screen is hidden.
     */
    public void releaseParallaxPlanes()
    {
        for (RecyclingImageView plane : planes)
            plane.setImageDrawable(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the planes simply stay centred.
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Gravity's share on each axis is the tilt, from -1 to 1; shaking can exceed it, so it is
        // capped to keep the planes' edges off screen.
        float tiltX = Math.max(-1f, Math.min(1f, event.values[0] / SensorManager.GRAVITY_EARTH));
        float tiltY = Math.max(-1f, Math.min(1f, event.values[1] / SensorManager.GRAVITY_EARTH));
        float maxShift = MAX_SHIFT_DP * getResources().getDisplayMetrics().density;
        for (int i = 0; i < planes.length; i++)
        {
            planes[i].setTranslationX(tiltX * maxShift * SHIFT_FACTORS[i]);
            planes[i].setTranslationY(-tiltY * maxShift * SHIFT_FACTORS[i]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // The shift needs no accuracy: a rough tilt is enough.
    }
}
