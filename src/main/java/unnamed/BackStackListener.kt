/*
 * On each back stack change, passes e0.h whether p()'s manager has an empty d and a null h.
 */
package unnamed

import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceHeaderFragmentCompat

class BackStackListener(private val instance:PreferenceHeaderFragmentCompat):FragmentManager.OnBackStackChangedListener{
    override fun a() {
        val manager = instance.p()
        this.instance.e0!!.h(manager.d.size + (if(manager.h!=null)1 else 0) == 0)
    }}
