/*
 * Collects the fixed endpoints and query pieces for the provincial mineral tenure, placer grid and
 * Tantalis ArcGIS map services and a WFS feed. Layer URLs are built from the map service root,
 * while the where clauses and field lists supply the filters and attribute names a query sends.
 */
package com.valbelia.whosclaimbc.data.arcgis

object ArcGisConfig {
    const val MAP_FEATURE_SERVICE =
        "https://delivery.maps.gov.bc.ca/arcgis/rest/services/whse/bcgw_pub_whse_mineral_tenure/MapServer"

    const val PLACER_GRID_SERVICE =
        "https://maps.gov.bc.ca/arcgis/rest/services/whse/bcgw_pub_whse_mineral_tenure/MapServer"

    const val TANTALIS_SERVICE =
        "https://delivery.maps.gov.bc.ca/arcgis/rest/services/whse/bcgw_pub_whse_tantalis/MapServer"

    const val WFS_TENURE_SERVICE =
        "https://openmaps.gov.bc.ca/geo/pub/wfs"

    const val WFS_TENURE_TYPE_NAME =
        "pub:WHSE_MINERAL_TENURE.MTA_ACQUIRED_TENURE_SVW"

    /**
     * Built at compile time by appending a layer index to MAP_FEATURE_SERVICE. The template is
     * allowed in a const only because the value it interpolates is itself const.
     */
    const val HISTORY_TENURE_LAYER =
        "$MAP_FEATURE_SERVICE/11"

    const val CURRENT_TENURE_LAYER =
        "$MAP_FEATURE_SERVICE/36"

    const val MINERAL_LEASE_WHERE =
        "TENURE_TYPE_CODE='M' AND TENURE_SUB_TYPE_CODE='L'"

    const val PLACER_CLAIM_WHERE =
        "TENURE_TYPE_CODE='P' AND TENURE_SUB_TYPE_CODE='C'"

    /**
     * Filters on the type code alone, so unlike PLACER_CLAIM_WHERE it matches placer records of
     * every sub type.
     */
    const val HISTORY_PLACER_WHERE =
        "TENURE_TYPE_CODE='P'"

    val HISTORY_FIELDS = listOf(
        "TENURE_NUMBER_ID",
        "REVISION_NUMBER",
        "FEATURE_AREA_SQM"
    )

    val LEASE_FIELDS = listOf(
        "TENURE_NUMBER_ID",
        "CLAIM_NAME",
        "OWNER_NAME",
        "ISSUE_DATE",
        "GOOD_TO_DATE",
        "AREA_IN_HECTARES",
        "PROTECTED_IND",
        "TAG_NUMBER",
        "CLIENT_NUMBER_ID"
    )

    val CLAIM_FIELDS = listOf(
        "TENURE_NUMBER_ID",
        "CLAIM_NAME",
        "TENURE_TYPE_CODE",
        "TENURE_TYPE_DESCRIPTION",
        "TENURE_SUB_TYPE_CODE",
        "TENURE_SUB_TYPE_DESCRIPTION",
        "TITLE_TYPE_CODE",
        "TITLE_TYPE_DESCRIPTION",
        "ISSUE_DATE",
        "GOOD_TO_DATE",
        "AREA_IN_HECTARES",
        "PROTECTED_IND",
        "TAG_NUMBER",
        "CLIENT_NUMBER_ID",
        "OWNER_NAME",
        "PERCENT_OWNERSHIP",
        "NUMBER_OF_OWNERS",
        "TERMINATION_DATE",
        "TERMINATION_TYPE_DESCRIPTION"
    )
}
