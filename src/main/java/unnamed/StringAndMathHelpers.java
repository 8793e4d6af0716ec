/*
 * Small arithmetic and string helpers, plus methods that always throw. Builders start from their
 * first String argument, so a null one throws NullPointerException.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import kotlin.Unit;

public abstract class StringAndMathHelpers {
    /**
     * Computes (f - f2) * f3 + f4; for example, 5, 3, 2, 1 gives 5.
     */
    public static float lerp(float f, float f2, float f3, float f4) {
        return ((f - f2) * f3) + f4;
    }

    /**
     * Multiplies before a truncating integer division: (7 * 3) / 2 + 1 = 11. An i3 of 0 throws
     * ArithmeticException, and a large product can overflow.
     */
    public static int scaleAndOffset(int i, int i2, int i3, int i4) {
        return ((i * i2) / i3) + i4;
    }

    /**
     * Output order is str, i, str2, i2: (1, 2, "(", ",") gives "(1,2".
     */
    public static String joinIntsAndStrings(int i, int i2, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2).append(i2).toString();
    }

    public static String joinIntAndStrings(int i, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2).toString();
    }

    public static String concatStringInt(String str, int i) {
        return new StringBuilder(str).append(i).toString();
    }

    public static String concatFragment(String str, Fragment fragment, String str2) {
        return new StringBuilder(str).append(fragment).append(str2).toString();
    }

    public static String concatStrings(String str, String str2) {
        return str + str2;
    }

    public static String concatThree(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    /**
     * Changes the caller's builder and returns all of its text, not just the two parts appended
     * here.
     */
    public static String appendTwo(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    /**
     * throw null raises NullPointerException, so these never return normally.
     */
    public static void throwNull() {
        throw null;
    }

    public static void throwNullObject(Object obj) {
        throw null;
    }

    public static void appendThree(StringBuilder sb, String str, String str2, String str3) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
    }

    public static void throwUnchecked(Throwable th) {
        throw null;
    }

    public static void throwUnit(Unit unit) {
        throw null;
    }

    public static String concatWithBuilder(String str, String str2) {
        return new StringBuilder(str).append(str2).toString();
    }
}
