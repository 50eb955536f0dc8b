// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), not served here: it keeps the
// keys and exceptions it is given instead of uploading them.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys = mutableMapOf<String, String>()
    val exceptions = mutableListOf<Throwable>()

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun recordException(throwable: Throwable) {
        exceptions += throwable
    }

    companion object {
        private val instance = FirebaseCrashlytics()
        fun getInstance() = instance
    }
}
