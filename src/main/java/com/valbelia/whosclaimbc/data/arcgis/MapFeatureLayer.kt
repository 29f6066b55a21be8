package com.valbelia.whosclaimbc.data.arcgis

/**
 * A non-tenure layer drawn on the claim map — reserves, mineral occurrences, Crown-granted
 * claims, mine areas, mineral-potential tracts, the MTO placer grid and TANTALIS parcels/tenures.
 *
 * Each entry points at a feature layer served from an ArcGIS MapServer, by default the
 * provincial mineral/tenure service.
 */
data class MapFeatureLayer(
    /** Stable key used to look the layer up. */
    val key: String,
    /** Friendly name shown in the layer toggle. */
    val displayName: String,
    /** One-line prospecting-relevance note shown under the toggle. */
    val description: String,
    /** ArcGIS layer id within [baseUrl]. */
    val layerId: Int,
    /** Server-side attribute filter ("1=1" for all). */
    val where: String,
    /** Attribute fields to request. */
    val fields: List<String>,
    /** Best attribute to use as the marker / row label. */
    val nameField: String,
    /** True = point features; false = polygons. */
    val isPoint: Boolean,
    /** Fill / accent colour as a hex string (e.g. "#D32F2F"). */
    val colorHex: String,
    /** Per-request feature cap. */
    val pageSize: Int = 1000,
    /**
     * MapServer root this layer is served from. Defaults to the `whse/bcgw_pub_whse_mineral_tenure`
     * service on the delivery host; layers from other services or hosts override this.
     */
    val baseUrl: String = ArcGisConfig.MAP_FEATURE_SERVICE,
)
