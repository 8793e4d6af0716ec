// The library-internal parts split out of AdLoader (RequestConfiguration.Builder's and AdSize's internal fields), kept out of the build.
package com.daldalix.daldalix

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.RequestConfiguration

object AdLoaderLibrary {
    fun setTestDeviceIds(builder: RequestConfiguration.Builder, testDeviceIdList: List<String>?) {
            // Cleared first so only the ids from the resource array are registered.
            builder.c.clear()
            testDeviceIdList?.let { arrayList ->
                builder.c.addAll(
                    arrayList
                )
            }
    }

    fun setAdSize(adSize: AdSize) {
            adSize.d_2 = true
    }
}
