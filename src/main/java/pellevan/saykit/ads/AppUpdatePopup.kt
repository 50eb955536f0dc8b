/*
 * Shows a non-cancelable app-update dialog on the current activity and exposes it as a cold Flow.
 * Each collection builds and shows a new dialog, each button tap emits Unit, and the dialog is
 * dismissed when collection ends. createDialog is an extension on the flow's send channel, so the
 * click listener can send into the same flow that owns the dialog.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlin.math.min
import pellevan.saykit.R

internal class AppUpdatePopup(
    appContext: AppContext,
) : AppUpdatePrompt, AppUpdatePopupDependencies by appContext {

    fun show(title: String, description: String, button: String): Flow<Unit> {
        logger.log("[AppUpdatePopup][show] title=$title, description=$description, button=$button")
        return callbackFlow {
            val dialog = createDialog(activityProvider.activity, title, description, button)
            try {
                dialog.show()
                // Suspends until the collector cancels or the channel closes. A tap does not end
                // the flow, so the dialog stays up until the collector stops, and the finally
                // block then dismisses it whether collection ended normally or by cancellation.
                awaitClose()
            } finally {
                dialog.dismiss()
            }
        }
    }

    fun SendChannel<Unit>.createDialog(
        activity: Activity,
        title: String,
        description: String,
        button: String
    ) = Dialog(activity, R.style.sk_app_update).apply {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.sk_app_update, null)
        // Back presses and outside touches do not close the dialog, so the button is its only
        // response.
        setCancelable(false)
        setContentView(contentView)

        window!!.apply {
            setSmartSoftInputMode()
            // Lets the dialog window draw behind the system bars instead of being inset by them.
            WindowCompat.setDecorFitsSystemWindows(
                this,
                /* decorFitsSystemWindows= */ false
            )
        }

        (contentView.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = Gravity.CENTER
            // The width is the smaller of the screen width and the max dimension: for example, a
            // 1080 px screen with a 900 px max gives 900, and a 720 px screen gives 720.
            width = activity.resources.run {
                val widthMax = getDimensionPixelSize(R.dimen.sk_app_update_width_max)
                min(displayMetrics.widthPixels, widthMax)
            }
        }

        contentView.findViewById<TextView>(R.id.sk_app_update_button).apply {
            text = button
            setOnClickListener {
                logger.log("[AppUpdatePopup][onButtonClick]")
                // trySend is used because the listener is not a coroutine; it never suspends, and
                // a failed send is ignored.
                trySend(Unit)
            }
        }
        contentView.findViewById<TextView>(R.id.sk_app_update_description).text = description
        contentView.findViewById<TextView>(R.id.sk_app_update_title).text = title
    }
}
