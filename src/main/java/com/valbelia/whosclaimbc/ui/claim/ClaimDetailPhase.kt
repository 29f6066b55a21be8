package com.valbelia.whosclaimbc.ui.claim

import com.valbelia.whosclaimbc.data.model.HistoricalClaim
import com.valbelia.whosclaimbc.data.model.PlacerClaim

/**
 * Exactly one phase describes the screen at a time; adding a case makes every exhaustive when over
 * this interface fail to compile.
 */
sealed interface ClaimDetailPhase {
    /** Waiting for the device location. */
    data object Locating : ClaimDetailPhase

    /** Location obtained; looking up claims. */
    data object LookingUp : ClaimDetailPhase

    /** No claim currently covers this point. */
    data object NoClaim : ClaimDetailPhase

    /**
     * No current claim covers this point, but the historical data shows a claim
     * that *used* to.
     */
    data class Lapsed(val claims: List<HistoricalClaim>) : ClaimDetailPhase

    /**
     * Holds a list, so several overlapping claims can be shown together.
     */
    data class Found(val claims: List<PlacerClaim>) : ClaimDetailPhase

    /** Location permission hasn't been granted yet. */
    data object PermissionNeeded : ClaimDetailPhase

    /** Claim data is being synced. */
    data object Syncing : ClaimDetailPhase

    data class Error(val message: String, val retryable: Boolean) : ClaimDetailPhase
}
