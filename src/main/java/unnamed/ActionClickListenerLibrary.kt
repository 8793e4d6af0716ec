// The library-internal parts split out of ActionClickListener (its mode 3, MaterialDatePicker's input-mode toggle), kept out of the build.
package unnamed

import com.google.android.material.datepicker.MaterialDatePicker

class ActionClickListenerLibrary(private val target : Any) {
    fun onClick() {
                target as MaterialDatePicker<*>
                target.U0!!.isEnabled = target.z0().B()
                target.S0!!.toggle()
                // Each click flips H0 between text and calendar input modes, alongside toggling
                // S0.
                target.H0 = if (target.H0 == MaterialDatePicker.INPUT_MODE_TEXT) {
                    MaterialDatePicker.INPUT_MODE_CALENDAR
                } else {
                    MaterialDatePicker.INPUT_MODE_TEXT
                }
                target.D0(target.S0!!)
                target.C0()
    }
}
