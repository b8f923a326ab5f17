package com.mivorio.dev886230.app1016270;

/**
 * Lazily created singleton, initialised on first access to the holder class.
 */
public final class Singleton {
    /**
     * Private, so only Holder can create the instance.
     */
    private Singleton() {
    }

    /**
     * The JVM creates instance exactly once, on first use of Holder.
     */
    static final class Holder {
        public static final Singleton instance = new Singleton();
    }
}
