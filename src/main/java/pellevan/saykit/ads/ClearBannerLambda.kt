/*
 * Empties the holder's banner container, detaches it from its parent view group, then drops the
 * reference.
 */
package pellevan.saykit.ads

import android.view.ViewGroup

internal class ClearBannerLambda(
    val holder: BannerHolder,
) {
    fun clear() {
        holder.container?.removeAllViews()
        (holder.container?.parent as? ViewGroup)?.removeView(holder.container)
        holder.container = null
    }
}
