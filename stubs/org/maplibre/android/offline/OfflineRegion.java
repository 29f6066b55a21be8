// Test-time stand-in for MapLibre's OfflineRegion: an in-memory region of the stand-in
// OfflineManager. Its required count is the number of Web Mercator tiles covering the bounds at
// each whole zoom from floor(minZoom) to ceil(maxZoom). Once set ACTIVE it "downloads" them in ten
// steps, one per pass of the main looper (so a Robolectric test completes it by idling the main
// looper); INACTIVE pauses it. Status is answered on the main looper, as MapLibre posts it; delete
// is answered at once.
package org.maplibre.android.offline;

import android.os.Handler;
import android.os.Looper;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.Projection;

public final class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private final long required;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long completed;
    private int state = STATE_INACTIVE;
    private boolean stepping;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.required = tileCount(definition.getBounds(), definition.getMinZoom(), definition.getMaxZoom());
    }

    public final long getId() { return id; }

    public final OfflineRegionDefinition getDefinition() { return definition; }

    public final byte[] getMetadata() { return metadata; }

    public final synchronized void setDownloadState(int state) {
        this.state = state;
        if (state == STATE_ACTIVE && !stepping) {
            stepping = true;
            main.post(this::step);
        }
    }

    private synchronized void step() {
        stepping = false;
        if (state != STATE_ACTIVE || completed >= required || !manager.holds(this)) return;
        completed = Math.min(required, completed + Math.max(1, (required + 9) / 10));
        if (completed < required) {
            stepping = true;
            main.post(this::step);
        }
    }

    public final void getStatus(OfflineRegionStatusCallback callback) {
        OfflineRegionStatus status;
        synchronized (this) {
            status = new OfflineRegionStatus(state, completed, required);
        }
        boolean held = manager.holds(this);
        main.post(() -> {
            if (!held) callback.onError("Region " + id + " was deleted");
            else callback.onStatus(status);
        });
    }

    public final void delete(OfflineRegionDeleteCallback callback) {
        if (manager.remove(this)) callback.onDelete();
        else callback.onError("Region " + id + " was already deleted");
    }

    static long tileCount(LatLngBounds b, double minZoom, double maxZoom) {
        long count = 0;
        for (int z = (int) Math.floor(minZoom); z <= Math.min(22, Math.ceil(maxZoom)); z++) {
            long n = 1L << z;
            long x0 = tile(Projection.mercatorX(b.longitudeWest), n);
            long x1 = tile(Projection.mercatorX(b.longitudeEast), n);
            long y0 = tile(Projection.mercatorY(b.latitudeNorth), n);
            long y1 = tile(Projection.mercatorY(b.latitudeSouth), n);
            count += (x1 - x0 + 1) * (y1 - y0 + 1);
        }
        return count;
    }

    private static long tile(double fraction, long n) {
        return Math.max(0, Math.min(n - 1, (long) Math.floor(fraction * n)));
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
