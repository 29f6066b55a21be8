package com.valbelia.whosclaimbc.ui.map

/**
 * Optional raster overlay drawn above the base map. All sources are XYZ tile endpoints.
 * fromName() looks a layer up by its enum name.
 */
enum class SecondLayer(
    val displayName: String,
    val tiles: List<String>,
    val maxZoom: Int,
    val attribution: String,
    val opacity: Float = 0.85f,
) {
    /**
     * ArcGIS tile URLs put {y} before {x}, while the OpenStreetMap-style URLs below use
     * {z}/{x}/{y}.
     */
    CONTOURS(
        "Contours", listOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}"),
        19, "Topo (C) Esri", 0.75f,
    ),
    STREAMS(
        "Streams / Rivers", listOf("https://tile.openstreetmap.org/{z}/{x}/{y}.png"),
        19, "(C) OpenStreetMap contributors", 0.6f,
    ),
    /**
     * Capped at zoom 17, lower than the other layers' 19.
     */
    TERRAIN(
        "Terrain / Hillshade", listOf("https://tile.opentopomap.org/{z}/{x}/{y}.png"),
        17, "Terrain (C) OpenStreetMap contributors, SRTM; OpenTopoMap (CC-BY-SA)", 0.85f,
    ),
    ROADS(
        "Roads / Trails / FSRs",
        listOf("https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Transportation/MapServer/tile/{z}/{y}/{x}"),
        19, "Transportation (C) Esri", 0.85f,
    );

    companion object {
        /**
         * Matches the enum constant name exactly and case-sensitively, never displayName; a null
         * or unknown name returns null.
         */
        fun fromName(name: String?): SecondLayer? = entries.find { it.name == name }
    }
}
