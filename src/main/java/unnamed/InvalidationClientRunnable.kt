/*
 * For kind 0, calls O2 with g and a on the service in f, stores the result in d and passes e to
 * b.a, doing nothing while f is null; any other kind passes e to b.c.
 */
package unnamed

import android.os.RemoteException
import androidx.room.MultiInstanceInvalidationClient

class InvalidationClientRunnable(private val client:MultiInstanceInvalidationClient, private val kind:Int):Runnable {
    override fun run() {
        if(kind==0){
            try {
                val service = this.client.f
                if (service != null) {
                    this.client.d = service.O2(this.client.g, this.client.a)
                    this.client.b.a(this.client.e)
                }
            }catch(rex:RemoteException){
                // ignored
            }
        }else{
            this.client.b.c(this.client.e)
        }
    }
}
