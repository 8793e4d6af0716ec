/*
 * Relays a callback value to the activity: kind 0 casts it to Configuration and any other kind to
 * Intent, and both branches then call a() on the activity's x without using the value. A value of
 * the other type makes the cast throw ClassCastException.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

public final class ActivityConfigConsumer implements Consumer {
    public final int kind;
    public final FragmentActivity activity;

    public ActivityConfigConsumer(FragmentActivity fragmentActivity, int i) {
        this.kind = i;
        this.activity = fragmentActivity;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                Configuration configuration = (Configuration) obj;
                this.activity.x.a();
                break;
            default:
                Intent intent = (Intent) obj;
                this.activity.x.a();
                break;
        }
    }
}
