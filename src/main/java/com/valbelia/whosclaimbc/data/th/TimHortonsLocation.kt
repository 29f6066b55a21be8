package com.valbelia.whosclaimbc.data.th

/** One Tim Hortons restaurant from the archive host's list; city and address may be missing. */
data class TimHortonsLocation(
    val name: String,
    val lat: Double,
    val lon: Double,
    val city: String? = null,
    val address: String? = null,
)
