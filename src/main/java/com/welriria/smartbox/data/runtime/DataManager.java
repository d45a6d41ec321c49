/*
 * Keeps one process-wide map from session UUID to Data, created lazily through a holder class.
 * Reads hide entries older than a day. Updates fail on a missing or stale entry, and they remove
 * the stale ones.
 */
package com.welriria.smartbox.data.runtime;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class DataManager {

    private final ConcurrentHashMap<UUID, Data> map;


    private DataManager() {
        this.map = new ConcurrentHashMap<>();
    }

    /**
     * The JVM initializes Holder on the first getInstance call, which gives lazy, thread-safe
     * creation with no explicit locking.
     */
    private static class Holder {
        private static final DataManager INSTANCE = new DataManager();
    }

    public static DataManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Replaces any existing entry for the key, which clears all selections and restarts the
     * one-day lifetime.
     */
    public void put(UUID key) {
        map.put(key, new Data());
    }

    /**
     * Stale entries are filtered out here but stay in the map; only updateField removes them.
     */
    public Optional<Data> get(UUID key) {
        return Optional.ofNullable(map.get(key))
                .filter(payload -> !payload.isStale());
    }

    public boolean updateProviderId(UUID key, Integer providerId) {
        return updateField(key, data -> data.providerId().set(providerId));
    }

    public boolean updateTerminalId(UUID key, Integer terminalId) {
        return updateField(key, data -> data.terminalId().set(terminalId));
    }

    public boolean updateCertificateId(UUID key, String certificateId) {
        return updateField(key, data -> data.certificateId().set(certificateId));
    }

    /**
     * Returns false when the update did not happen. The change itself goes through the field's
     * AtomicReference inside the shared Data object.
     */
    private boolean updateField(UUID key, Consumer<Data> updater) {
        Data data = map.get(key);
        if (data == null) {
            return false;
        }
        if (data.isStale()) {
            map.remove(key);
            return false;
        }
        updater.accept(data);
        return true;
    }
}
