package com.mivorio.dev886230.app1016270;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Every call returns a new value. The counter is seeded from the
 * clock, so a new process does not reuse the codes of PendingIntents that an earlier process left
 * with the cache service or the notification.
 */
public final class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() >>> 10));

    private IdGenerator() {
    }

    public static int next() {
        return counter.getAndIncrement();
    }
}
