package unnamed

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.IOException

/**
 * Told when a document that DaldaLixProvider opened for writing is closed by its writer.
 */
class DocumentCloseListener : ParcelFileDescriptor.OnCloseListener {
    override fun onClose(e: IOException?) {
        if (e == null) Log.i("DaldaLix", "A document opened for writing was closed")
        else Log.e("DaldaLix", "A document opened for writing was closed with an error", e)
    }
}
