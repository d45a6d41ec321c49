/*
 * Holds one session's chosen provider, terminal and certificate in atomic references that start as
 * null, plus the creation time that expires the entry after one day.
 */
package com.welriria.smartbox.data.runtime;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicReference;

public record Data(
        AtomicReference<Integer> providerId,
        AtomicReference<Integer> terminalId,
        AtomicReference<String> certificateId,
        Instant entryTime) {
    public Data() {
        this(new AtomicReference<>(null),
                new AtomicReference<>(null),
                new AtomicReference<>(null),
                Instant.now());
    }

    /**
     * Example: an entry created at noon turns stale just after noon the next day. entryTime never
     * changes, so updates do not extend its life.
     */
    public boolean isStale() {
        return entryTime.isBefore(Instant.now().minus(1, ChronoUnit.DAYS));
    }
}
