/*
 * Generates 1000 UUIDs from a generator whose timer uses a fixed-seed Random. It checks that each
 * UUID is version 6, and that sorting their lowercase hex strings leaves creation order unchanged,
 * since version 6 puts the most significant timestamp bits first.
 */
package com.fasterxml.uuid.impl;

import com.fasterxml.uuid.UUIDTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TimeBasedReorderedGeneratorTest {

    @Test
    void givesVersion6UuidsThatSortInTheOrderTheyWereMade() throws Exception {
        TimeBasedReorderedGenerator generator = new TimeBasedReorderedGenerator(null, new UUIDTimer(new Random(1), null));
        List<UUID> made = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            made.add(generator.generate());
        }
        made.forEach(uuid -> assertEquals(6, uuid.version()));
        List<String> sorted = made.stream().map(UUID::toString).sorted().toList();
        assertEquals(made.stream().map(UUID::toString).toList(), sorted);
    }
}
