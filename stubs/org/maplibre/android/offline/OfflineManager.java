// Test-time stand-in for MapLibre's OfflineManager: keeps offline regions in memory, one store per
// Application (a new Robolectric test starts with none, as with a fresh app data folder), with
// ids from 1. Its callbacks are answered at once, on the calling thread.
package org.maplibre.android.offline;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class OfflineManager {
    public static final Companion Companion = new Companion();
    private static OfflineManager instance;

    private final Context app;
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;

    private OfflineManager(Context app) {
        this.app = app;
    }

    public static synchronized OfflineManager getInstance(Context context) {
        return Companion.getInstance(context);
    }

    public final void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region;
        synchronized (this) {
            region = new OfflineRegion(this, nextId++, definition, metadata);
            regions.add(region);
        }
        // No onError of any callback is ever called in this stub, so creating, listing and looking
        // up regions cannot fail here as they can in MapLibre.
        callback.onCreate(region);
    }

    public final void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] all;
        synchronized (this) {
            all = regions.toArray(new OfflineRegion[0]);
        }
        callback.onList(all);
    }

    public final void getOfflineRegion(long id, GetOfflineRegionCallback callback) {
        OfflineRegion found = null;
        synchronized (this) {
            for (OfflineRegion r : regions) if (r.getId() == id) found = r;
        }
        if (found != null) callback.onRegion(found);
        else callback.onRegionNotFound();
    }

    synchronized boolean holds(OfflineRegion region) {
        return regions.contains(region);
    }

    synchronized boolean remove(OfflineRegion region) {
        return regions.remove(region);
    }

    public static final class Companion {
        private Companion() {}

        public synchronized OfflineManager getInstance(Context context) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (instance == null || instance.app != app) instance = new OfflineManager(app);
            return instance;
        }
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion region);

        void onError(String error);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] regions);

        void onError(String error);
    }

    public interface GetOfflineRegionCallback {
        void onRegion(OfflineRegion region);

        void onRegionNotFound();

        void onError(String error);
    }
}
