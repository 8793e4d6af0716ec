/*
 * Dialog click handler whose body only reads a companion object: the edit fragment's for kind 0
 * and the view fragment's for any other kind. It uses neither the dialog nor the button index.
 */
package unnamed;

import android.content.DialogInterface;

import com.daldalix.daldalix.ScriptEditFragment;
import com.daldalix.daldalix.ScriptViewFragment;

public final class ScriptDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public ScriptDialogClickListener(int i) {
        this.kind = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                ScriptEditFragment.Companion companion = ScriptEditFragment.Companion;
                break;
            default:
                ScriptViewFragment.Companion companion2 = ScriptViewFragment.Companion;
                break;
        }
    }
}
