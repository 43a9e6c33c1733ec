/*
 * Tests CommonUtil's helpers: IPv4 form, blank checks, string rules, timestamp parsing with its
 * fall-back to the current time, parsing from several threads at once, UUID parsing and the
 * non-empty array check.
 */
package com.ixrenix.gateway.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CommonUtilTest {

    @Test
    public void isIPNeedsFourPartsFrom0To255() {
        // An address needs exactly four dot-separated decimal parts, each 0 to 255; a trailing
        // dot, a letter or null all fail.
        assertTrue(CommonUtil.isIP("0.0.0.0"));
        assertTrue(CommonUtil.isIP("255.255.255.255"));
        assertFalse(CommonUtil.isIP("256.1.1.1"));
        assertFalse(CommonUtil.isIP("1.2.3"));
        assertFalse(CommonUtil.isIP("1.2.3.4.5"));
        assertFalse(CommonUtil.isIP("1.2.3.4."));
        assertFalse(CommonUtil.isIP("1.2.x.4"));
        assertFalse(CommonUtil.isIP(null));
    }

    @Test
    public void blankMeansNullEmptyOrWhitespace() {
        assertTrue(CommonUtil.isBlank(null));
        assertTrue(CommonUtil.isBlank(""));
        assertTrue(CommonUtil.isBlank(" \t\n"));
        assertTrue(CommonUtil.isNotBlank(" a "));
    }

    @Test
    public void verifyStrRules() {
        // Read from these cases: a blank string fails with the first flag set and passes with it
        // clear; the third flag with the number caps length in code points, so four chars holding
        // two pass at 2 while abc fails; the last flag allows only digits, so a minus sign or a
        // letter fails and a leading zero passes.
        assertFalse(CommonUtil.verifyStr(" ", true, false, 0, false));
        assertTrue(CommonUtil.verifyStr(" ", false, true, 0, true));
        // two code points in four chars
        assertTrue(CommonUtil.verifyStr("\uD834\uDD1E\uD834\uDD1E", true, true, 2, false));
        assertFalse(CommonUtil.verifyStr("abc", true, true, 2, false));
        assertTrue(CommonUtil.verifyStr("abc", true, false, 2, false));
        assertTrue(CommonUtil.verifyStr("0123", true, false, 0, true));
        assertFalse(CommonUtil.verifyStr("-1", true, false, 0, true));
        assertFalse(CommonUtil.verifyStr("12a", true, false, 0, true));
    }

    @Test
    public void getTimeParsesItsPatternElseNow() {
        // The expected value reads the text's fields as local time in the system zone, with the
        // 678 ms kept.
        long expected = LocalDateTime.of(2026, 1, 2, 3, 4, 5, 678000000)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(expected, CommonUtil.getTime("2026-01-02 03:04:05.678"));
        // A blank string and a slash-separated date both fall back to now, checked by bracketing
        // the result between two clock reads.
        for (String now : new String[] {" ", "2026/01/02"}) {
            long before = System.currentTimeMillis();
            long time = CommonUtil.getTime(now);
            assertTrue(before <= time && time <= System.currentTimeMillis());
        }
    }

    @Test
    public void getTimeFromManyThreadsAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Boolean>> results = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // Days 10 to 13 need no zero padding; each thread parses its own day 2000 times,
                // so any mix-up of state between concurrent calls shows as a wrong value.
                int day = 10 + t;
                results.add(pool.submit(() -> {
                    long expected = LocalDateTime.of(2026, 1, day, 3, 4, 5)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    for (int i = 0; i < 2000; i++) {
                        if (CommonUtil.getTime("2026-01-" + day + " 03:04:05.000") != expected) {
                            return false;
                        }
                    }
                    return true;
                }));
            }
            for (Future<Boolean> result : results) {
                assertTrue(result.get());
            }
        } finally {
            // Shutting down in finally ends the workers even when an assertion fails.
            pool.shutdown();
        }
    }

    @Test
    public void getUUIDAndIsValidArray() {
        UUID uuid = UUID.randomUUID();
        assertEquals(uuid, CommonUtil.getUUID(uuid.toString()));
        // Malformed and empty text both give null rather than an exception.
        assertNull(CommonUtil.getUUID("not-a-uuid"));
        assertNull(CommonUtil.getUUID(""));
        assertFalse(CommonUtil.isValidArray(null));
        assertFalse(CommonUtil.isValidArray(new Object[0]));
        assertTrue(CommonUtil.isValidArray(new Object[] {"a"}));
    }
}
