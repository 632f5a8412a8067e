/*
 * Checks that DateUtils.parseDate maps every accepted RFC 822 and ISO 8601 spelling of one instant
 * to the same milliseconds, and that non-dates, trailing text and null give null.
 */
package com.syrilor.foo.simplerssreaderpro;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The dates that feeds give, in the forms they use. */
public class DateUtilsTest {
    static final long NOON = 1797336000000L; // 2026-12-15T12:00:00Z

    @Test
    public void readsRfc822AndIso8601Forms() {
        assertEquals(NOON, DateUtils.parseDate("Tue, 15 Dec 2026 12:00:00 GMT").getTime());
        // 13:00 at +0100 is 12:00 UTC, the same instant as the GMT form.
        assertEquals(NOON, DateUtils.parseDate("Tue, 15 Dec 2026 13:00:00 +0100").getTime());
        // Surrounding spaces are accepted, and so is a date with no weekday.
        assertEquals(NOON, DateUtils.parseDate(" 15 Dec 2026 12:00:00 GMT ").getTime());
        assertEquals(NOON, DateUtils.parseDate("2026-12-15T12:00:00Z").getTime());
        assertEquals(NOON, DateUtils.parseDate("2026-12-15T14:00+02:00").getTime());
        // Only the first three fraction digits count: .123456 adds 123 ms.
        assertEquals(NOON + 123, DateUtils.parseDate("2026-12-15T12:00:00.123456Z").getTime());
        // A time with no zone is expected to read as UTC.
        assertEquals(NOON, DateUtils.parseDate("2026-12-15T12:00:00").getTime());
    }

    @Test
    public void givesNullForTextThatIsNoDate() {
        assertNull(DateUtils.parseDate("yesterday"));
        // A valid date followed by other words is rejected, so the whole text must match.
        assertNull(DateUtils.parseDate("2026-12-15T12:00:00Z trailing"));
        assertNull(DateUtils.parseDate(null));
    }
}
