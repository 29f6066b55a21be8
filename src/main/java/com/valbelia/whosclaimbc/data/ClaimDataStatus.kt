package com.valbelia.whosclaimbc.data

import java.util.concurrent.TimeUnit

/**
 * A snapshot of the offline claim dataset: how much is loaded, how fresh the
 * last successful sync is, and whether the data is stale enough that the user
 * should be nudged to update. Pure logic — fully unit-testable without Android.
 */
data class ClaimDataStatus(
    val activeClaimCount: Int,
    val historicalClaimCount: Int,
    val leaseCount: Int,
    /** Epoch millis of the last successful sync, or null if none has ever run. */
    val lastSyncMillis: Long?,
    val nowMillis: Long,
) {
    /** True when there is no claim data at all. */
    val isEmpty: Boolean get() =
        activeClaimCount == 0 && historicalClaimCount == 0 && leaseCount == 0

    /** True when a sync has run and was long enough ago to prompt an update. */
    val isStale: Boolean get() {
        val last = lastSyncMillis ?: return false
        // Strictly greater: a sync exactly 4 days old is not yet stale. A sync time ahead of
        // nowMillis gives a negative age and is never stale.
        return nowMillis - last > TimeUnit.DAYS.toMillis(STALE_AFTER_DAYS.toLong())
    }

    /** Human-readable age of the last sync ("today", "3 days ago", "never"). */
    val lastSyncPhrase: String
        get() {
            val last = lastSyncMillis ?: return "never"
            val days = TimeUnit.MILLISECONDS.toDays(nowMillis - last)
            return when {
                // toDays truncates, so 23 hours reads "today"; a negative age from a future sync
                // time also lands here.
                days <= 0 -> "today"
                days == 1L -> "yesterday"
                days < 7 -> "$days days ago"
                // Integer division: 13 days reads "1 week ago", 14 days "2 weeks ago"; 30 days and
                // up switch to months.
                days < 30 -> "${days / 7} week${if (days / 7 > 1) "s" else ""} ago"
                else -> "${days / 30} month${if (days / 30 > 1) "s" else ""} ago"
            }
        }

    /** One-line summary for the header ("1284 active claims (synced 3 days ago)"). */
    val summary: String
        get() {
            if (isEmpty) return "No claim data yet"
            return "$activeClaimCount active claims" +
                " (synced $lastSyncPhrase)"
        }

    /** Short message shown inside the banner when an update is recommended. */
    val actionHint: String?
        get() = when {
            // Empty wins over stale, so a device with no data always gets the download hint.
            isEmpty -> "Tap to sync and download claim data"
            isStale -> "Claim data is out of date — tap to update"
            else -> null
        }

    companion object {
        /** Data is considered stale after this many days without a sync. */
        const val STALE_AFTER_DAYS = 4

        fun from(
            activeClaimCount: Int,
            historicalClaimCount: Int,
            leaseCount: Int,
            lastSyncMillis: Long?,
            nowMillis: Long = System.currentTimeMillis(),
        ) = ClaimDataStatus(
            activeClaimCount = activeClaimCount,
            historicalClaimCount = historicalClaimCount,
            leaseCount = leaseCount,
            lastSyncMillis = lastSyncMillis,
            nowMillis = nowMillis,
        )
    }
}
