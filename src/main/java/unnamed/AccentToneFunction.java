/*
 * Maps an integer kind to a fixed Double. Kind 0 gives 95.0 and several other kinds give values
 * from 10.0 to 90.0. The kinds grouped with null, and any negative kind or one above 20, give
 * null.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;

import java.util.function.Function;

public final class AccentToneFunction implements Function {
    public final int kind;

    public AccentToneFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object o) {
        // The scheme is only cast, never read, so the result depends on kind alone; an argument
        // that is not a DynamicScheme throws ClassCastException.
        DynamicScheme dynamicScheme = (DynamicScheme) o;
        switch (this.kind) {
            case 0:
                return 95.0d;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 15:
            case 17:
            case 19:
                return null;
            case 5:
                return 40.0d;
            case 7:
                return 90.0d;
            case 9:
                return 94.0d;
            case 11:
                return 30.0d;
            case 13:
                return 10.0d;
            case 14:
                return 20.0d;
            case 16:
                return 10.0d;
            case 18:
                return 80.0d;
            case 20:
                return 90.0d;
            default:
                return null;
        }
    }
}
