// Test-time stand-in for MapLibre's MapView (libmaplibre.so cannot load here): a plain FrameLayout
// that draws nothing. getMapAsync hands over its MapLibreMap on the next pass of the main looper
// (posted, as the real view is ready only after layout), so Robolectric tests see it after the
// looper idles; a tap (down and up within the touch slop) reaches the map's click listeners at the
// coordinate under the finger.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapLibreMap map = new MapLibreMap(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.hypot(event.getX() - downX, event.getY() - downY) <= slop) {
                map.dispatchClick(map.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY())));
            }
        }
        return true;
    }
}
