// Test-time stand-in for MapLibre's CannotAddSourceException: thrown when a style already has a
// source with the id being added.
package org.maplibre.android.style.sources;

public final class CannotAddSourceException extends RuntimeException {
    public CannotAddSourceException(String message) {
        super(message);
    }
}
