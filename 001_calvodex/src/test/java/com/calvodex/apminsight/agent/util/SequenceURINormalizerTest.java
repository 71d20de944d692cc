/*
 * Checks that normalizeURI turns id-like segments such as 12345, a UUID or a1f3c9 into "*" but
 * keeps the first segment even when numeric, as "2024/report/a1f3c9" shows. Plain names and "/"
 * stay unchanged.
 */
package com.calvodex.apminsight.agent.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SequenceURINormalizerTest {

    // Paths as WebSeqRootTracker passes them: without the leading "/".
    @Test
    void idSegmentsAfterTheFirstBecomeOnePlaceholder() {
        assertEquals("orders/*/items/*", SequenceURINormalizer.normalizeURI("orders/12345/items/7"));
        assertEquals("users/*/profile", SequenceURINormalizer.normalizeURI("users/550e8400-e29b-41d4-a716-446655440000/profile"));
        assertEquals("2024/report/*", SequenceURINormalizer.normalizeURI("2024/report/a1f3c9"));
        assertEquals("shop/cart", SequenceURINormalizer.normalizeURI("shop/cart"));
        assertEquals("/", SequenceURINormalizer.normalizeURI("/"));
    }
}
