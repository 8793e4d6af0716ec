/*
 * Maps an integer kind to a fixed Double. The DynamicScheme argument is cast but never read, so
 * the result depends on kind alone, and an argument that is not a DynamicScheme throws
 * ClassCastException.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;

import java.util.function.Function;

public final class SurfaceToneFunction implements Function {
    public final int kind;

    public SurfaceToneFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object o) {

        DynamicScheme dynamicScheme = (DynamicScheme) o;

        // The results are 98.0, 100.0, 90.0, 80.0, 50.0 or 40.0; for example, kind 24 gives 40.0
        // and kind 28 gives 50.0. The kinds grouped with null, and any negative kind or one above
        // 28, give null.
        switch (this.kind) {
            case 0:
                return 98.0d;
            case 1:
            case 4:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
            case 18:
            case 21:
            case 23:
            case 25:
            case 27:
                return null;
            case 2:
                return 100.0d;
            case 3:
                return 90.0d;
            case 5:
                return 80.0d;
            case 7:
                return 100.0d;
            case 9:
                return 90.0d;
            case 13:
                return 90.0d;
            case 15:
                return 90.0d;
            case 17:
                return 90.0d;
            case 19:
                return 90.0d;
            case 20:
                return 100.0d;
            case 22:
                return 100.0d;
            case 24:
                return 40.0d;
            case 26:
                return 100.0d;
            case 28:
                return 50.0d;
            default:
                return null;
        }
    }
}
