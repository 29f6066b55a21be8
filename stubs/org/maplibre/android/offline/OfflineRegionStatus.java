// Test-time stand-in for MapLibre's OfflineRegionStatus: a snapshot of a region's download state
// and counts (every resource of the stand-in is a tile; no bytes are fetched, so sizes are 0).
package org.maplibre.android.offline;

public final class OfflineRegionStatus {
    private final int downloadState;
    private final long completedTileCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedTileCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedTileCount = completedTileCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public final int getDownloadState() { return downloadState; }

    public final long getCompletedResourceCount() { return completedTileCount; }

    public final long getCompletedResourceSize() { return 0; }

    public final long getCompletedTileCount() { return completedTileCount; }

    public final long getRequiredResourceCount() { return requiredResourceCount; }

    public final boolean isComplete() { return completedTileCount >= requiredResourceCount; }
}
