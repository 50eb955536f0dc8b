// Stand-in for Google Ad Manager's request (com.google.android.gms.ads.admanager), not served here.
package com.google.android.gms.ads.admanager

class AdManagerAdRequest private constructor() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}
