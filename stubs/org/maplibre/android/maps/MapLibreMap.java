// Test-time stand-in for MapLibre's MapLibreMap (the native renderer cannot load here): keeps the
// camera and the loaded Style, and dispatches the listeners the screens add. Nothing is drawn.
// setStyle loads the style on the next pass of the main looper (as the real map does,
// asynchronously), then calls OnStyleLoaded; camera moves apply at once and post one camera-idle
// callback. A tap on the MapView reaches the click listeners at the tapped coordinate.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {
    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Projection projection = new Projection(this);
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private CameraPosition camera = CameraPosition.DEFAULT;
    private Style style;
    private Style loading;

    MapLibreMap(MapView view) {
        this.view = view;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = null;
        Style next = builder.build();
        loading = next;
        if (next == null) return;
        main.post(() -> {
            // A later setStyle replaces one still loading.
            if (loading != next || view.isDestroyed()) return;
            loading = null;
            style = next;
            if (callback != null) callback.onStyleLoaded(next);
        });
    }

    public Projection getProjection() {
        return projection;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.getCameraPosition(this);
        main.post(() -> {
            for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) l.onCameraIdle();
        });
    }

    public double getMinZoomLevel() {
        return 0;
    }

    public double getMaxZoomLevel() {
        return 25.5;
    }

    public float getWidth() {
        return view.getWidth();
    }

    public float getHeight() {
        return view.getHeight();
    }

    float pixelRatio() {
        return view.getResources().getDisplayMetrics().density;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    /** A tap at [point] (from MapView's touch handling), offered to the click listeners in turn. */
    boolean dispatchClick(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
            if (l.onMapClick(point)) return true;
        }
        return false;
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
