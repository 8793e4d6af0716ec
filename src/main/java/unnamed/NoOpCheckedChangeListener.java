/*
 * A checked-change listener whose callback does nothing, so toggling the button triggers no
 * action.
 */
package unnamed;

import android.widget.CompoundButton;

public final class NoOpCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    }
}
