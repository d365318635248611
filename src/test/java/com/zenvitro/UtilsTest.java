/*
 * Pins down two Utils helpers: validateID must accept only ten-digit strings that pass its
 * checksum, and round must round half away from zero to the given number of places, compared with
 * zero tolerance.
 */
package com.zenvitro;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void validateIdNeedsTenDigitsPassingTheChecksum() {
        assertTrue(Utils.validateID(AppState.TRACKER_ID));
        // digits 0,2,4,6,7,9 give 200005 = 17 * 11765; digits 1,3,5,8 give 0
        assertTrue(Utils.validateID("2000000005"));
        assertFalse(Utils.validateID("2000000006"));
        assertFalse(Utils.validateID("2100000005"));
        assertFalse(Utils.validateID("1234567890"));
        // Nine digits fail on length alone.
        assertFalse(Utils.validateID("107000000"));
        assertFalse(Utils.validateID("0000000000"));
        assertFalse(Utils.validateID("10700a0000"));
        // Null yields false rather than an exception.
        assertFalse(Utils.validateID(null));
    }

    @Test
    public void roundGoesHalfAwayFromZeroToThePlacesAsked() {
        assertEquals(1.3, Utils.round(1.25, 1), 0);
        assertEquals(1.2, Utils.round(1.24, 1), 0);
        assertEquals(37.42200, Utils.round(37.4219983, 5), 0);
        assertEquals(3.0, Utils.round(2.5, 0), 0);
        // A negative place count gives the same 2.0 that zero places would.
        assertEquals(2.0, Utils.round(2.4, -1), 0);
        assertEquals(-33.86882, Utils.round(-33.8688197, 5), 0);
        assertEquals(-1.3, Utils.round(-1.25, 1), 0);
    }
}
