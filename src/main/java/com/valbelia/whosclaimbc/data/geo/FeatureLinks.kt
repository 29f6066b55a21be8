package com.valbelia.whosclaimbc.data.geo

import java.util.Locale

// External-record links for map features.
object FeatureLinks {
    // Tenure record.
    fun tenureDetail(tenureNumberId: Long): String =
        "https://www.mtonline.gov.bc.ca/mtov/tenureDetailExecute?u=identify&tenureNumberIDParam=$tenureNumberId"

    fun siteDetail(siteNumberId: Long): String =
        "https://www.mtonline.gov.bc.ca/mtov/siteDetailExecute?report=true&siteNumberIDParam=$siteNumberId"

    /**
     * Google takes lat,lon, the reverse of GeoJSON order. Six decimals is roughly 0.1 m; Locale.US
     * keeps a dot as the decimal separator.
     */
    fun googleMaps(lat: Double, lon: Double): String =
        "https://www.google.com/maps/search/?api=1&query=${"%.6f".format(Locale.US, lat)},${"%.6f".format(Locale.US, lon)}"
}
