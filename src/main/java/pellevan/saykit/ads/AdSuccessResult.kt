/*
 * Wraps a loaded AdInfo as an AdResult whose equality, hash and text form depend only on the
 * wrapped ad.
 */
package pellevan.saykit.ads

internal class AdSuccessResult(
    val ad: AdInfo
) : AdResult() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdSuccessResult) return false
        return ad == other.ad
    }

    override fun hashCode(): Int = ad.hashCode()

    override fun toString(): String = "Success(ad=$ad)"
}
