// Test-time stand-in for MapLibre's CannotAddLayerException: thrown when a layer id is already in
// the style, or the anchor layer or index to add it at does not exist.
package org.maplibre.android.style.layers;

public class CannotAddLayerException extends RuntimeException {
    public CannotAddLayerException(String message) {
        super(message);
    }
}
