/*
 * A click listener that finishes the given ClamDiggerActivity on every click. Both switch branches
 * call finish, so the mode value does not change the outcome.
 */
package unnamed;

import android.view.View;

import com.daldalix.daldalix.ClamDiggerActivity;

public final class FinishOnClickListener implements View.OnClickListener {
    public final ClamDiggerActivity activity;
    public final int mode;

    public FinishOnClickListener(ClamDiggerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                activity.finish();
                return;
            default:
                activity.finish();
        }
    }
}
