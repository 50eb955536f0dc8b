/*
 * Builds an ad unit's full name: the base name alone, or base_index when the index is above zero.
 */
package pellevan.saykit.ads

internal abstract class AdUnitIdentifier {
    abstract fun baseName(): String
    abstract fun instanceIndex(): Int?

    fun fullName(): String {
        return when {
            instanceIndex() != null && instanceIndex()!! > 0 -> "${baseName()}_${instanceIndex()}"
            else -> baseName()
        }
    }
}
