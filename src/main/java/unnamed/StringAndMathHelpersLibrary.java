// The library-internal parts split out of StringAndMathHelpers, kept out of the build.
package unnamed;

import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.ads.zzcbn;
import com.google.android.gms.internal.play_billing.zzck;

/**
 * Static helpers that forward to library calls; attachFocusListeners shares one focus listener
 * across the given fields.
 */
public abstract class StringAndMathHelpersLibrary {
    public static int sumOfParts(int i, int i2, int i3) {
        // Int addition, so a sum past Integer.MAX_VALUE wraps negative.
        return zzck.s(i) + i2 + i3;
    }

    public static RemoteException newRemoteException(String str, Throwable th) {
        zzcbn.d(str, th);
        // The returned exception carries neither str nor th; they go only to zzcbn.d.
        return new RemoteException();
    }

    public static String appendViewValue(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(recyclerView.B());
        return sb.toString();
    }

    public static void attachFocusListeners(EditText... editTextArr) {
        // With no fields, returns before element 0 is read.
        if (editTextArr.length == 0) {
            return;
        }
        EditTextsFocusListener m = new EditTextsFocusListener(editTextArr);
        for (EditText editText : editTextArr) {
            editText.setOnFocusChangeListener(m);
        }
        View view = editTextArr[0];
        // The runnable is posted on the first field after 100 ms.
        view.postDelayed(new ViewPostRunnable(view, 0), 100L);
    }
}
