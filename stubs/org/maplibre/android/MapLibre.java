// Test-time stand-in for MapLibre's MapLibre entry point: getInstance(context) keeps one instance
// per Application and loads no native library (the real one loads libmaplibre.so).
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;
    private final Context app;

    private MapLibre(Context app) {
        this.app = app;
    }

    public static synchronized MapLibre getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) instance = new MapLibre(app);
        return instance;
    }
}
