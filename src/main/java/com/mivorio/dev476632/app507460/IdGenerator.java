package com.mivorio.dev476632.app507460;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique ids for PendingIntent request codes and notifications. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) << 8);

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
