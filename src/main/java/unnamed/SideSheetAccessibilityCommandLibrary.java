// The library-internal parts split out of SideSheetAccessibilityCommand (an unused read of SideSheetBehavior's internal field), kept out of the build.
package unnamed;

import com.google.android.material.sidesheet.SideSheetBehavior;

final class SideSheetAccessibilityCommandLibrary {
    static void perform() {
        int i = SideSheetBehavior.B;
    }
}
