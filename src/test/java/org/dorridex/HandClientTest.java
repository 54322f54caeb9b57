/*
 * Unit tests for list splitting and the per-second rate gate, the latter timed against the wall
 * clock.
 */
package org.dorridex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dorridex.hand.HandClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandClientTest {

    @Test
    void splitListCutsConsecutivePieces() {
        List<List<Integer>> pieces = HandClient.splitList(Arrays.asList(1, 2, 3, 4, 5, 6, 7), 3);
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, 6), Collections.singletonList(7)), pieces);
        // An empty list yields no pieces at all.
        assertTrue(HandClient.splitList(Collections.emptyList(), 3).isEmpty());
    }

    @Test
    void blockPointCasLetsPermitsCallsPassInOneSecond() throws Exception {
        // Starts just after a second boundary so both permitted calls land in the same second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        long second = System.currentTimeMillis() / 1000;
        HandClient.blockPointCas("dorridex-test:gate", 2);
        HandClient.blockPointCas("dorridex-test:gate", 2);
        assertEquals(second, System.currentTimeMillis() / 1000);

        // A third call exceeds the two permits and must block into the next second.
        HandClient.blockPointCas("dorridex-test:gate", 2);
        assertTrue(System.currentTimeMillis() / 1000 > second);
    }
}
