// Stand-in for com.google.android.gms.maps.MapView (Google Play services, which no machine here has): a plain view that draws its map's markers
// as dots, spread over the view by their latitude and longitude, and opens the info window of the
// marker tapped.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 8 * getResources().getDisplayMetrics().density;
    private View infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.RED);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    // The activity's lifecycle, handed on: this view draws itself and has nothing to start, keep or release.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    void showInfoWindow(View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        if (window != null) {
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** {x, y} of the marker: the markers' bounding box fills the view less a margin. */
    private float[] toPixel(Marker marker) {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (Marker m : map.markers) {
            minLat = Math.min(minLat, m.getPosition().latitude);
            maxLat = Math.max(maxLat, m.getPosition().latitude);
            minLng = Math.min(minLng, m.getPosition().longitude);
            maxLng = Math.max(maxLng, m.getPosition().longitude);
        }
        float w = getWidth() - 4 * radius;
        float h = getHeight() - 4 * radius;
        double fx = maxLng > minLng ? (marker.getPosition().longitude - minLng) / (maxLng - minLng) : 0.5;
        double fy = maxLat > minLat ? (maxLat - marker.getPosition().latitude) / (maxLat - minLat) : 0.5;
        return new float[] {(float) (2 * radius + fx * w), (float) (2 * radius + fy * h)};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.markers) {
            float[] p = toPixel(marker);
            canvas.drawCircle(p[0], p[1], radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (Marker marker : map.markers) {
                float[] p = toPixel(marker);
                if (Math.hypot(p[0] - event.getX(), p[1] - event.getY()) <= 2 * radius) {
                    marker.showInfoWindow();
                    break;
                }
            }
        }
        return true;
    }
}
