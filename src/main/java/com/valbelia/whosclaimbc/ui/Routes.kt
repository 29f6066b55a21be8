package com.valbelia.whosclaimbc.ui

/**
 * Each {placeholder} in a template is filled by the builder function of the same route, so the two
 * must change together.
 */
object Routes {
    const val MAIN_MENU = "main_menu"
    const val MAP = "map"
    const val MAP_KML = "map_kml/{kmlId}"
    const val TRACK_LIST = "track_list"
    const val TRACK_RECORDING = "track_recording"
    const val TRACK_DETAIL = "track_detail/{trackId}"
    const val WAYPOINT_ADD = "waypoint_add?preset={preset}"
    const val WAYPOINT_DETAIL = "waypoint_detail/{waypointId}"
    const val WAYPOINT_LIST = "waypoint_list"
    const val DISTRICT_DOWNLOAD = "district_download"
    const val CLAIM_DETAIL = "claim_detail"
    const val KML_LIST = "kml_list"
    const val DISTRICT_LIST = "district_list"
    const val DISTRICT_DETAIL = "district_detail/{districtId}"
    const val LAYERS_INFO = "layers_info"
    const val TIM_HORTONS = "tim_hortons"
    const val SETTINGS = "settings"

    fun mapKml(kmlId: Long) = "map_kml/$kmlId"
    fun trackDetail(trackId: Long) = "track_detail/$trackId"
    /**
     * A null preset omits the query entirely. Because preset is an optional query argument, both
     * forms resolve to WAYPOINT_ADD.
     */
    fun waypointAdd(preset: String? = null) = if (preset == null) "waypoint_add" else "waypoint_add?preset=$preset"
    fun waypointDetail(waypointId: Long) = "waypoint_detail/$waypointId"
    fun districtDetail(districtId: Long) = "district_detail/$districtId"
}
