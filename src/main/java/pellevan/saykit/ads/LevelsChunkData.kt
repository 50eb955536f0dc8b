/*
 * Holds a nullable name, a number and a Duration, compared by value.
 */
package pellevan.saykit.ads

import kotlin.time.Duration

internal data class LevelsChunkData(
    val name: String?,
    val number: Int,
    val duration: Duration
)
