/*
 * Forwards four kinds of host callbacks to a FragmentManager, with kind choosing the cast: 0 a
 * Configuration, 1 an Integer, 2 multi-window info, and any other kind picture-in-picture info.
 * Every branch first checks N() and does nothing when it returns false. Each forwarding call
 * passes false as its flag.
 */
package unnamed;

import android.content.res.Configuration;

import androidx.core.app.MultiWindowModeChangedInfo;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;

public final class FragmentManagerConsumer implements Consumer {
    /**
     * Must match the value type the consumer is registered for, or the cast in accept throws
     * ClassCastException.
     */
    public final int kind;
    public final FragmentManager fragmentManager;

    public FragmentManagerConsumer(FragmentManager fragmentManager, int i) {
        this.kind = i;
        this.fragmentManager = fragmentManager;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                Configuration configuration = (Configuration) obj;
                FragmentManager fragmentManager = this.fragmentManager;
                if (fragmentManager.N()) {
                    fragmentManager.j(false, configuration);
                    break;
                }
                break;
            case 1:
                Integer num = (Integer) obj;
                FragmentManager fragmentManager2 = this.fragmentManager;
                // The Integer is acted on only when it equals exactly 80; for example, 60 does
                // nothing, and so does 80 when N() is false.
                if (fragmentManager2.N() && num.intValue() == 80) {
                    fragmentManager2.n(false);
                    break;
                }
                break;
            case 2:
                MultiWindowModeChangedInfo multiWindowModeChangedInfo = (MultiWindowModeChangedInfo) obj;
                FragmentManager fragmentManager3 = this.fragmentManager;
                if (fragmentManager3.N()) {
                    // Only the info's a field is passed on, not the info object itself.
                    fragmentManager3.o(multiWindowModeChangedInfo.a, false);
                }
                break;
            default:
                PictureInPictureModeChangedInfo pictureInPictureModeChangedInfo = (PictureInPictureModeChangedInfo) obj;
                FragmentManager fragmentManager4 = this.fragmentManager;
                if (fragmentManager4.N()) {
                    fragmentManager4.t(pictureInPictureModeChangedInfo.a, false);
                }
                break;
        }
    }
}
