package com.valbelia.whosclaimbc.data

/** Runs the point lookup and returns its result as the candidates. */
internal suspend fun <T> findAtCandidates(findByPoint: () -> T): T =
    findByPoint()
