/*
 * Immutable record of one ad's network, unit type, cpm, floor data, fetch time and global and
 * session counts.
 */
package pellevan.saykit.ads

import kotlin.time.Duration

internal data class LiveUpdatesAdInfo(
    val network: String,
    val adUnitType: AdUnitIdentifier,
    val cpm: Double,
    val floor: Float?,
    val floorIndex: Int?,
    val adFetchTime: Duration?,
    val globalCount: Int,
    val sessionCount: Int,
)
