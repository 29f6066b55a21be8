/*
 * Holds a fixed catalogue of MapFeatureLayer specs for the non-tenure map overlays and looks one
 * up by key. Each spec says where to fetch the layer: a MapServer root, a layer id within that
 * root, a server-side filter, a list of attribute fields and a page size. It also says how to draw
 * the layer: a label field, point or polygon geometry, and a hex colour. Callers either walk ALL
 * in its declared order or fetch one spec through byKey. The catalogue is built once and never
 * changed, so every caller sees the same specs.
 */
package com.valbelia.whosclaimbc.data.arcgis

/**
 * A Kotlin object, so ALL is built once when the object is first used and is then shared by all
 * callers. byKey scans ALL from the start with firstOrNull and compares keys exactly, so the match
 * is case-sensitive. For example, "Reserves" finds nothing and returns null, while "reserves"
 * returns the first entry. If two entries ever shared a key, only the earlier one could be found.
 * The ten keys listed now are all distinct. The scan is linear, which costs little for a list of
 * this size.
 */
object MapFeatureLayers {

    /**
     * Ten specs, in declared order. Two are point layers, mineral-occurrences and
     * mineral-production; the other eight are polygons. Each spec lists OBJECTID and its own
     * nameField among its fields. Only reserves narrows its rows: its LIKE filter drops rows whose
     * reason begins with "Panning". Reserves also lowers pageSize to 100, while the rest keep the
     * default of 1000. Three specs change baseUrl: placer-grid uses PLACER_GRID_SERVICE, and both
     * TANTALIS specs use TANTALIS_SERVICE. A layerId only has meaning on its own server, so ids 14
     * and 6 refer to layers on the TANTALIS service, not on the mineral service.
     */
    val ALL: List<MapFeatureLayer> = listOf(
        MapFeatureLayer(
            key = "reserves",
            displayName = "Reserve sites (non-panning)",
            description = "Mineral reserve sites that bar staking — areas where the Crown has " +
                "reserved minerals. The 14 recreational panning reserves are shown separately " +
                "in the bundled panning layer.",
            layerId = 21,
            // Exclude the recreational panning reserves, which the bundled panning layer shows.
            where = "MTA_SITE_REASON_DESCRIPTION NOT LIKE 'Panning%'",
            fields = listOf(
                "OBJECTID", "SITE_NUMBER_ID", "SITE_NAME", "RESERVE_TYPE",
                "MTA_SITE_REASON_DESCRIPTION", "MTA_SITE_STATUS_DESCRIPTION", "TOTAL_AREA",
            ),
            nameField = "SITE_NAME",
            isPoint = false,
            colorHex = "#D32F2F",
            pageSize = 100,
        ),
        MapFeatureLayer(
            key = "mineral-occurrences",
            displayName = "Mineral occurrences (MINFILE)",
            description = "Where minerals — including gold — have been found, from the provincial " +
                "MINFILE database. Each point is a reported occurrence with its commodities, " +
                "deposit type, and tectonic setting.",
            layerId = 61,
            where = "1=1",
            fields = listOf(
                "OBJECTID", "MINFILE_NUMBER", "MINFILE_NAME1", "MINFILE_NAME2",
                "STATUS_CODE", "STATUS_DESCRIPTION", "ELEVATION_METRES",
                "COMMODITY_CODE1", "COMMODITY_DESCRIPTION1",
                "COMMODITY_CODE2", "COMMODITY_DESCRIPTION2",
                "DEPOSIT_TYPE_CODE1", "DEPOSIT_TYPE_DESCRIPTION1",
                "DEPOSIT_CHARACTER_CODE1", "DEPOSIT_CHARACTER_DESCRIPTION1",
                "DEPOSIT_CHARACTER_CODE2", "DEPOSIT_CHARACTER_DESCRIPTION2",
                "DEPOSIT_CLASS_CODE1", "DEPOSIT_CLASS_DESCRIPTION1",
                "DEPOSIT_CLASS_CODE2", "DEPOSIT_CLASS_DESCRIPTION2",
                "TECTONIC_BELT_CODE", "TECTONIC_BELT_DESCRIPTION",
                "TERRANE_CODE", "TERRANE_DESCRIPTION", "NTS_MAPSHEET1",
                "PRODUCTION_IND", "RESERVES_IND",
                "REGION_CODE1", "REGION_CODE1_DESCRIPTION",
                "LATITUDE_DECIMAL", "LONGITUDE_DECIMAL",
                "UTM_ZONE", "UTM_NORTHING", "UTM_EASTING", "DATUM_REFERENCE",
                "MINFILE_SUMMARY_URL",
            ),
            nameField = "MINFILE_NAME1",
            isPoint = true,
            colorHex = "#43A047",
        ),
        MapFeatureLayer(
            key = "mineral-production",
            displayName = "Mineral production (MINFILE)",
            description = "Where minerals were actually produced (mined and milled), from " +
                "MINFILE. Each point is a production site with its commodity and the tonnes " +
                "mined and milled.",
            layerId = 39,
            where = "1=1",
            fields = listOf(
                "OBJECTID", "MINFILE_NUMBER", "MINFILE_NAME", "COMMODITY_DESCRIPTION1",
                "MINED_TONNES", "MILLED_TONNES",
            ),
            nameField = "MINFILE_NAME",
            isPoint = true,
            colorHex = "#795548",
        ),
        MapFeatureLayer(
            key = "crown-granted",
            displayName = "Crown-granted mineral claims",
            description = "Mineral (lode) claims granted by the Crown — the polygon areas of a " +
                "granted claim, with the claim name and its lot status.",
            layerId = 74,
            where = "1=1",
            fields = listOf("OBJECTID", "MTA_CGMC_SYSID", "CLAIM_NAME", "LOT_STATUS", "LEGAL_DSC"),
            nameField = "CLAIM_NAME",
            isPoint = false,
            colorHex = "#3949AB",
        ),
        MapFeatureLayer(
            key = "active-mines",
            displayName = "Active mines (NoW, regional)",
            description = "Permitted regional mine areas from notices of work (NoW) — where a " +
                "regional mine is operating, with its application status and purpose.",
            layerId = 84,
            where = "1=1",
            fields = listOf(
                "OBJECTID", "NOW_NUMBER", "NOW_APPLICATION_STATUS_DESC",
                "APPLICATION_TYPE_DESC", "MINE_PURPOSE",
            ),
            nameField = "NOW_NUMBER",
            isPoint = false,
            colorHex = "#37474F",
        ),
        MapFeatureLayer(
            key = "major-mines",
            displayName = "Major mines",
            description = "Permitted major-mine areas — the larger mining operations, with the " +
                "mine name, operating status, and permit number.",
            layerId = 23,
            where = "1=1",
            fields = listOf("OBJECTID", "HSP_MMPA_SYSID", "MINE_NAME", "OP_STATUS_DESC", "PERMIT_NO"),
            nameField = "MINE_NAME",
            isPoint = false,
            colorHex = "#880E4F",
        ),
        MapFeatureLayer(
            key = "mineral-potential",
            displayName = "Mineral potential",
            description = "Regional mineral-potential tracts — areas ranked for their " +
                "metallic-mineral potential, with any previous production noted.",
            layerId = 35,
            where = "1=1",
            fields = listOf("OBJECTID", "TRACT_ID", "COMPILATION_PROJECT",
                "RANK_OF_METALLIC_MINERALS", "PREVIOUS_PRODUCTION"),
            nameField = "TRACT_ID",
            isPoint = false,
            colorHex = "#AB47BC",
        ),
        MapFeatureLayer(
            key = "placer-grid",
            displayName = "Placer grid (MTO)",
            description = "The MTO placer grid — the grid cells the provincial placer-titles " +
                "map is built from, with each cell's placer and mineral status. Synced per " +
                "area of interest, not in bulk.",
            layerId = 52,
            where = "1=1",
            fields = listOf("OBJECTID", "CELL_KEY_ID", "QUARTER", "AREA_HA",
                "MTA_PLACER_STATUS_CODE", "MTA_PLACER_REASON_CODE",
                "MTA_MINERAL_STATUS_CODE", "MTA_MINERAL_REASON_CODE"),
            nameField = "CELL_KEY_ID",
            isPoint = false,
            colorHex = "#00897B",
            // Served from maps.gov.bc.ca rather than the delivery host.
            baseUrl = ArcGisConfig.PLACER_GRID_SERVICE,
        ),
        // Surveyed Crown-land parcel polygons from the TANTALIS MapServer.
        MapFeatureLayer(
            key = "tantalis-parcels",
            displayName = "Surveyed parcels (TANTALIS)",
            description = "Surveyed Crown-land parcel polygons from the TANTALIS registry, " +
                "including Land Act survey parcels, with each parcel's type and legal description.",
            layerId = 14,
            where = "1=1",
            fields = listOf("OBJECTID", "PIN_SID", "PARCEL_TYPE", "ACT_GOVERNING_PARCEL_SURVEY",
                "PARCEL_SHORT_DESCRIPTION", "PARCEL_LEGAL_DESCRIPTION", "PARCEL_AREA_IN_HECTARES",
                "CONFIRMED_DAT", "STATE_OF_PARCEL_SURVEY"),
            nameField = "PIN_SID",
            isPoint = false,
            colorHex = "#6D4C41",
            baseUrl = ArcGisConfig.TANTALIS_SERVICE,
        ),
        // Crown-land dispositions from the same TANTALIS MapServer as the parcels above.
        MapFeatureLayer(
            key = "tantalis-tenures",
            displayName = "Crown tenures (TANTALIS)",
            description = "Active Crown-land dispositions from TANTALIS — leases, licenses, and " +
                "other tenures as polygons, with their stage, status, type, and purpose.",
            layerId = 6,
            where = "1=1",
            fields = listOf("OBJECTID", "INTRID_SID", "TENURE_STAGE", "TENURE_STATUS",
                "TENURE_TYPE", "TENURE_SUBTYPE", "TENURE_PURPOSE", "CROWN_LANDS_FILE"),
            nameField = "INTRID_SID",
            isPoint = false,
            colorHex = "#5D4037",
            baseUrl = ArcGisConfig.TANTALIS_SERVICE,
        ),
    )

    /** Look up a layer spec by its stable [key]; null if unknown. */
    fun byKey(key: String): MapFeatureLayer? = ALL.firstOrNull { it.key == key }
}
