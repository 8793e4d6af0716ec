/*
 * One object serves three callbacks, and which fields matter depends on the callback used. An
 * acknowledged purchase updates a DaldaLix screen, and a critical section passes arg to an
 * Uploader's members by kind. target and arg are untyped, so each use needs the matching types or
 * its casts throw.
 */
package unnamed

import androidx.window.area.WindowAreaControllerImpl
import androidx.window.extensions.core.util.function.Consumer
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.R
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

class PurchaseCallback(val target: Any?, val kind: Int, val arg: Any?) : AcknowledgePurchaseResponseListener,
    SynchronizationGuard.CriticalSection<Any?>, Consumer<Any?> {

    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        // Needs a DaldaLix target and the acknowledged Purchase as arg, or these casts throw.
        val dscpt = target as DaldaLix
        val purchase = arg as Purchase
        String.format(dscpt.getString(R.string.purchase_order_id_acknowledged), purchase.a())
        DaldaLix.showAlert(dscpt, dscpt.getString(R.string.purchase_ads_disabled_now))
        // The wait screen comes down and the sidebar is refreshed, and the editor's ads are
        // refreshed too; that last step is skipped when scriptEditFragment is null.
        dscpt.setWaitScreen(false)
        dscpt.refreshSidebar()
        dscpt.scriptEditFragment?.refreshAds(true)
    }

    override fun accept(value: Any?) {
        val status = value as Int
        WindowAreaControllerImpl.c(target as WindowAreaControllerImpl, status)
        throw NullPointerException()
    }

    /**
     * kind comes from the constructor. Kind 1 hands arg as an iterable to c.l, and every other
     * kind expects a map from log source name to dropped-event count. Both return null.
     */
    override fun execute(): Any? {
        when (kind) {
            1     -> {
                (target as Uploader).c.l(arg as Iterable<Nothing>)
                return null
            }
            else  -> { //record the dropped events per log source
                val uploader = target as Uploader
                for (entry in (arg as Map<*, *>).entries) {
                    val count = (entry.value as Int).toLong()
                    val reason = LogEventDropped.Reason.INVALID_PAYLOD
                    val key = entry.key as String
                    uploader.i.c(count, reason, key)
                }
                return null
            }
        }
    }
}
