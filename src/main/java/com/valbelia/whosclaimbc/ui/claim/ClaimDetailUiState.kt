/*
 * Claim-detail screen state: a phase that starts at Locating, plus a location, its accuracy and a
 * panning area, all null by default.
 */
package com.valbelia.whosclaimbc.ui.claim

import com.valbelia.whosclaimbc.data.model.PanningArea

data class ClaimDetailUiState(
    val phase: ClaimDetailPhase = ClaimDetailPhase.Locating,
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracyMeters: Float? = null,
    val panningArea: PanningArea? = null,
)
