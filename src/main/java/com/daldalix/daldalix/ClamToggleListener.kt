package com.daldalix.daldalix

import android.content.SharedPreferences
import android.widget.CompoundButton
import androidx.core.content.edit

class ClamToggleListener(
    @JvmField val activity: ClamDiggerActivity,
    @JvmField val dugClam: ClamDiggerActivity.DugClam
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Remember whether this clam is enabled
        val prefs: SharedPreferences = activity.prefs
        prefs.edit {
            // There is one key per clam, "<clam name>-enabled", as the dig and the settings list
            // read it. KTX edit applies the change asynchronously.
            putBoolean("${dugClam.clam.name}-enabled", isChecked)
        }
    }
}
