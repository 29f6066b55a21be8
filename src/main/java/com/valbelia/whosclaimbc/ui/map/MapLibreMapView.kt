package com.valbelia.whosclaimbc.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * A MapLibre [MapView] hosted in Compose, shared by every map screen.
 *
 * The view follows the screen's lifecycle. [onMapReady] gets the map first, then the base style
 * ([MapStyles.BASE_STYLE_JSON]) is set and [onStyleReady] fires once it has loaded: overlays can
 * only be added from then on. [onMapSized] reports the view's size in pixels each time it
 * changes to a non-empty one, so callers can frame bounds, which needs a measured view.
 */
@Composable
fun MapLibreMapView(
    modifier: Modifier = Modifier,
    onMapReady: (MapLibreMap) -> Unit = {},
    onStyleReady: (Style) -> Unit = {},
    onMapSized: (Int, Int) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val mapView = remember { MapView(context) }
    val currentOnMapReady by rememberUpdatedState(onMapReady)
    val currentOnStyleReady by rememberUpdatedState(onStyleReady)
    val currentOnMapSized by rememberUpdatedState(onMapSized)

    DisposableEffect(lifecycle, mapView) {
        // The last state handed to the view, so leaving the screen can take it down the rest of
        // the way while the activity lives on.
        var forwarded = Lifecycle.State.INITIALIZED
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> return@LifecycleEventObserver
            }
            forwarded = event.targetState
        }
        // Added observers are brought up to the current state, so a screen opened in a resumed
        // activity gets onCreate, onStart and onResume here.
        lifecycle.addObserver(observer)
        mapView.getMapAsync { map ->
            currentOnMapReady(map)
            map.setStyle(Style.Builder().fromJson(MapStyles.BASE_STYLE_JSON)) { style ->
                currentOnStyleReady(style)
            }
        }
        onDispose {
            lifecycle.removeObserver(observer)
            if (forwarded.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (forwarded.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            if (forwarded.isAtLeast(Lifecycle.State.CREATED)) mapView.onDestroy()
        }
    }

    AndroidView(
        factory = { mapView },
        modifier = modifier.onSizeChanged { size ->
            if (size.width > 0 && size.height > 0) currentOnMapSized(size.width, size.height)
        },
    )
}
