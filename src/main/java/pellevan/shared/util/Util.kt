package pellevan.shared.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren

const val emptyString = ""

fun String.trimOrNullIfBlank(): String? = trim().ifBlank { null }

fun Context.isTablet() = resources.configuration.smallestScreenWidthDp >= 600

// Cancels what runs in the scope and keeps the scope usable.
fun CoroutineScope.clear() = coroutineContext.cancelChildren()
