/*
 * Creates a DelegateLastClassLoader, which searches its own path before the parent loader; noOp
 * does nothing.
 */
package unnamed;

import dalvik.system.DelegateLastClassLoader;

public abstract class DelegateClassLoaderFactory {
    /**
     * Callers pass the parent first and the path second; the constructor takes them the other way
     * round.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(ClassLoader classLoader, String str) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void noOp() {
    }
}
