/*
 * Hands out request codes from one process-wide atomic counter, so calls from any thread get
 * distinct numbers: 1, 2, 3 and on.
 */
package net.mivorio.dev341420.app419979;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so no PendingIntent replaces another. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
