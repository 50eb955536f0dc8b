/*
 * Gson model of a localization payload: its hash, its language, and the key-to-text map read from
 * "strings".
 */
package pellevan.saykit.ads

import com.google.gson.annotations.SerializedName

internal data class LocalizationDto(
    @SerializedName("hash") val hash: String,
    @SerializedName("language") val language: String,
    @SerializedName("strings") val data: Map<String, String>
)
