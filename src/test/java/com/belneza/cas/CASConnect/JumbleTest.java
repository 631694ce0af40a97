package com.belneza.cas.CASConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CAS login sends its password jumbled (AuthenticateCAS). */
@RunWith(RobolectricTestRunner.class)
public class JumbleTest {

    @Test
    public void jumbleStartsWithMarkerAndFillByteThenShiftsEachByte() {
        // "ab": 0x61 ^ 0x62 = 0x03 is the fill byte; each byte is shifted by it.
        assertEquals("7f036465", Jumble.plainToHexJumble("ab"));
    }

    @Test
    public void fillByteFallsBackTo0x55WhenTheXorIsZero() {
        // "aa" XORs to zero, so the fill byte is 0x55: 0x61 + 0x55 = 0xb6.
        assertEquals("7f55b6b6", Jumble.plainToHexJumble("aa"));
    }

    @Test
    public void emptyAndNullPasswordsStayAsTheyAre() {
        assertEquals("", Jumble.plainToHexJumble(""));
        assertNull(Jumble.plainToHexJumble(null));
    }
}
