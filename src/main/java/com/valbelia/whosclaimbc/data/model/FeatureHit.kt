/*
 * Carries one matched feature's layer, name, labelled properties, colour and optional link.
 */
package com.valbelia.whosclaimbc.data.model

data class FeatureHit(
    val layerType: String,
    val name: String?,
    val properties: List<Pair<String, String>>,
    val colorHex: String,
    val url: String? = null,
)
