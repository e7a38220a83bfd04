/*
 * Creates daemon threads named by formatting nameFormat with a counter that starts at 1 and
 * increases per thread.
 */
package net.obsavex.xbrl.db.storage.expiringmap.internal;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final String nameFormat;

    public NamedThreadFactory(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    @Override
    public Thread newThread(Runnable r) {
        // nameFormat needs a placeholder such as %d to show the counter; two threads get names
        // built from 1 and 2.
        Thread thread = new Thread(r, String.format(nameFormat, threadCounter.getAndIncrement()));
        // Daemon threads do not keep the JVM running once other threads finish.
        thread.setDaemon(true);
        return thread;
    }
}
