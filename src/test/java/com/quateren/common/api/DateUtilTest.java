/*
 * Tests DateUtil against the test database. It covers formatting with the default pattern and then
 * with a global date-time format and locale written through OrgConfigManager, moving an instant
 * into another time zone, and the message for each blank argument. It also covers parsing and the
 * current date read from the JVM and from the database. The global configurations are deleted
 * before and after the class so other test classes see the defaults. The static block fixes the
 * default time zone before any test runs.
 */
package com.quateren.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.common.config.TestDb;
import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.config.model.ConfigDetails;
import com.quateren.util.QuaterenException;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DateUtil: formats from the global configuration, time zones, argument checks, parsing, current dates. */
public class DateUtilTest {

    /**
     * Whatever names the CONFIG_PATH constants used with setGlobal resolve to have to be in this
     * list, or the German format would still be in force for later runs.
     */
    private static final String CLEANUP = "DELETE FROM ARCMNORGCONFIGPARAMS WHERE ORGNAME = '"
            + OrgConfigManager.GLOBAL_ORG_NAME + "' AND CONFIGNAME IN ('AAC/Localization', 'AAC/LocaleManagement')";

    // Tuesday 2 January 2024, 12:00 GMT
    private static final Date NOON_GMT = new Date(1704196800000L);

    static {
        // Not UTC, so the database's current time is read in another zone than its own
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * The same method runs both before and after the class, so an earlier aborted run cannot leave
     * its settings behind.
     */
    @BeforeClass
    @AfterClass
    public static void cleanUp() throws Exception {
        TestDb.exec(CLEANUP);
    }

    /**
     * Writes a single key and value into a configuration of the global organization through the
     * cached configuration manager.
     */
    private static void setGlobal(String configName, String key, String value) throws Exception {
        ConfigDetails d = new ConfigDetails();
        d.setOrgName(OrgConfigManager.GLOBAL_ORG_NAME);
        d.setConfigName(configName);
        d.setConfigKeyValueMap(new HashMap<>(Collections.singletonMap(key, value)));
        CommonConfigMgmt.getInstance().getOrgConfigManager().setOrgConfig(d, false);
    }

    @Test
    public void formattedDateUsesTheGlobalFormatAndLocaleOrTheDefaults() throws Exception {
        // This assertion has to come before the setGlobal calls below. Without a global setting
        // the result is month/day/year with seconds followed by the zone in parentheses.
        assertEquals("01/02/2024 12:00:00 (GMT)", DateUtil.getFormattedDate(NOON_GMT, "GMT"));
        // The expected text has no leading or trailing space, so the spaces around the stored
        // pattern do not reach the result.
        setGlobal(CommonConfigMgmt.CONFIG_PATH_AAC_DATETIMEFORMAT, CommonConfigMgmt.CONFIG_KEY_DATETIMEFORMAT, " EEEE d MMMM yyyy HH:mm ");
        setGlobal(CommonConfigMgmt.CONFIG_PATH_AAC_LOCALE_MANAGEMENT, CommonConfigMgmt.CONFIG_KEY_DEFAULT_LOCALE, "de_DE");
        // With locale de_DE the day and month names come out in German: Tuesday is Dienstag and
        // January is Januar.
        assertEquals("Dienstag 2 Januar 2024 12:00", DateUtil.getFormattedDate(NOON_GMT, "GMT"));
    }

    @Test
    public void formattedDateShowsTheInstantInTheNewTimeZone() throws Exception {
        // The current zone does not shift the instant: 12:00 GMT shown in Asia/Kolkata, which is
        // UTC+5:30, is 17:30 on the same day.
        assertEquals("2024-01-02 17:30", DateUtil.getFormattedDate("yyyy-MM-dd HH:mm", NOON_GMT, "America/New_York", "Asia/Kolkata", "en_US"));
    }

    @Test
    public void formattedDateRejectsBlankArguments() throws Exception {
        // Each row holds the five arguments followed by the expected message. A single space or an
        // empty string counts as missing, just as null does.
        Object[][] cases = {
            { " ", NOON_GMT, "GMT", "GMT", "en_US", "Date Format cannot be null." },
            { "yyyy", null, "GMT", "GMT", "en_US", "Date cannot be null." },
            { "yyyy", NOON_GMT, "", "GMT", "en_US", "Current Timezone cannot be null." },
            { "yyyy", NOON_GMT, "GMT", null, "en_US", "New Timezone cannot be null." },
            { "yyyy", NOON_GMT, "GMT", "GMT", " ", "Locale string cannot be empty" } };
        for (Object[] c : cases) {
            try {
                DateUtil.getFormattedDate((String) c[0], (Date) c[1], (String) c[2], (String) c[3], (String) c[4]);
                // Reaching fail means the case did not throw, and the message names which one.
                fail(String.valueOf(c[5]));
            } catch (QuaterenException e) {
                assertEquals(c[5], e.getErrorMessage());
            }
        }
    }

    @Test
    public void dateFromStringParsesWithTheFormatOrFails() throws Exception {
        // With MM/dd/yyyy, "01/02/2024" is 2 January, compared with that day at midnight in the
        // default zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02"), DateUtil.getDateFromString("01/02/2024", "MM/dd/yyyy"));
        try {
            DateUtil.getDateFromString("not a date", "MM/dd/yyyy");
            fail();
        } catch (QuaterenException e) {
            // A string that does not match the pattern surfaces as a QuaterenException whose cause
            // is the parse error.
            assertTrue(e.getCause() instanceof java.text.ParseException);
        }
    }

    @Test
    public void currentDateAndCurrentDBDateAreNow() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // The pattern carries no zone, so the strings are parsed in the JVM's default zone. Both
        // must therefore be produced in that zone to land within five seconds of now.
        assertTrue(Math.abs(f.parse(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss")).getTime() - now) < 5000);
        assertTrue(Math.abs(f.parse(DateUtil.getCurrentDBDate("yyyy-MM-dd HH:mm:ss")).getTime() - now) < 5000);
        assertTrue(Math.abs(DateUtil.getCurrentTimeStamp().getTime() - now) < 5000);
    }
}
