/*
 * Provides a hook to call before seeding a SecureRandom; apply does nothing, so calling it any
 * number of times has no effect.
 */
package com.welrotec.idgo800.internal.common;

/**
 * Readies the platform random source before a SecureRandom seeds the keypad shuffle.
 */
public final class RandomSetup {
    private RandomSetup() {
    }

    /**
     * Idempotent. The platform PRNG faults this guarded against were fixed in API 19; with
     * minSdk 21 the platform SecureRandom needs no preparation.
     */
    public static void apply() {
    }
}
