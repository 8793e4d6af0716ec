/*
 * Saves a per-clam enabled flag when its switch is toggled and refreshes the row's accessibility
 * label.
 */
package unnamed

import android.widget.CompoundButton
import androidx.preference.PreferenceManager
import com.daldalix.daldalix.ClamDiggerActivity
import com.daldalix.daldalix.ClamDiggerSettingsActivity
import com.daldalix.daldalix.databinding.ClamItemViewBinding

class ClamSwitchListener(private val instance:ClamDiggerSettingsActivity.RecyclerAdapter.ClamHolder, private val clam:ClamDiggerActivity.Clam, private val viewBinding: ClamItemViewBinding):CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this@ClamSwitchListener.instance.clamDiggerSettingsActivity.baseContext).edit()
        // The key is the clam name plus "-enabled", so two clams with the same name share one
        // flag.
        settings.putBoolean(clam.name + "-enabled", isChecked)
        settings.apply()
        val enCheckBox = viewBinding.clamSettingsNameCheckBox
        // The label reads the checkbox's own isChecked rather than the callback argument.
        enCheckBox.contentDescription = clam.name + " " + enCheckBox.isChecked
    }
}
