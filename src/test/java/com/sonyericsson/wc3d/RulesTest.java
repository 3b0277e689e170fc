/*
 * Exercises the program's rules by reaching into a running phone: the DST rule classes picking a
 * pair of a made-up table by year, month and zone, time formatting, the sorted city list, keyed
 * and wrapped texts, restoring saved state, and how the globe and menu react to DST settings. Each
 * test fills the inherited phone field, either with Phone.start alone or through english(), so the
 * base class's wipe before and stop after frame every test. Fields and methods of the program are
 * named by strings in Phone.get, Phone.set and Phone.call, so renaming one breaks these tests only
 * when they run.
 */
package com.sonyericsson.wc3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends PhoneSession {
    /** The pair of the test table that the rule takes: pair k runs from k * 1000 + 100 to k * 1000 + 900. */
    private static int pair(String rule, int zoneKey, int year, int month) throws Exception {
        // Eleven pairs of start and end values; for example pair 4 runs from 4100 to 4900.
        int[] table = new int[22];
        for (int k = 0; k < 11; k++) {
            table[2 * k] = k * 1000 + 100;
            table[2 * k + 1] = k * 1000 + 900;
        }
        // The rule class comes from FixedDate.at for the given year, month and day 1, and is built
        // with the table and the zone key.
        Object range = FixedDate.at(rule, year, month, 1).getConstructor(int[].class, int.class)
                .newInstance(table, zoneKey);
        String check = rule.equals("DstTable") ? "isInDst" : "isInRange";
        // Each pair is probed at its midpoint times 10000 ms; for k = 4 that is 4500 * 10000 =
        // 45,000,000 ms, well inside 4100 to 4900.
        for (int k = 0; k < 11; k++)
            if (Boolean.TRUE.equals(Phone.call(range, check, new Date((k * 1000 + 500) * 10000L))))
                return k;
        // No pair contains its midpoint, so the rule matched none.
        return -1;
    }

    @Test
    public void dstRuleChoosesThePairByYearAndShiftsListedZonesInTheFirstHalf() throws Exception {
        // Only the program's classes are needed, so the splash is left as it is; setting the field
        // still lets endPhone stop this phone.
        phone = Phone.start();
        for (String rule : new String[] {"DstTable", "TimeWindow"}) {
            assertEquals(rule, 0, pair(rule, 999, 2003, 8));
            // Zone 999 in March 2008 takes pair 4, and so does zone 8 in August, but zone 8 in
            // March takes pair 3.
            assertEquals(rule, 4, pair(rule, 999, 2008, 3));
            assertEquals(rule, 4, pair(rule, 8, 2008, 8));
            assertEquals(rule, 3, pair(rule, 8, 2008, 3));
            assertEquals(rule, 0, pair(rule, 128, 2004, 6));
        }
        // Ten is the last of the eleven pairs, so DstTable clamps a late year to the table's end
        // while TimeWindow gives pair 9.
        assertEquals(10, pair("DstTable", 999, 2026, 3));
        // past the table's end the clamped pair already is the latest previous year's pair
        assertEquals(10, pair("DstTable", 212, 2026, 3));
        assertEquals(9, pair("TimeWindow", 999, 2026, 3));
        assertEquals(9, pair("TimeWindow", 211, 2026, 3));
        // both ends of a pair are outside it
        Object range = FixedDate.at("DstTable", 2008, 8, 1).getConstructor(int[].class, int.class)
                .newInstance(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 100, 200, 0, 0}, 999);
        // Pair 4 holds 100 to 200, and 100 * 10000 = 1,000,000 ms is its start, which counts as
        // outside; one millisecond later is inside, and 2,000,000 ms, its end, is outside again.
        assertEquals(Boolean.FALSE, Phone.call(range, "isInDst", new Date(1000000L)));
        assertEquals(Boolean.TRUE, Phone.call(range, "isInDst", new Date(1000001L)));
        assertEquals(Boolean.FALSE, Phone.call(range, "isInDst", new Date(2000000L)));
    }

    @Test
    public void formatTimeIn24Hours12HoursAndChinese() throws Exception {
        phone = Phone.start();
        Object database = database();
        Date midnight = new Date(0L);
        // (13 * 60 + 5) * 60 + 9 = 47109 seconds, shown as 13:05:09.
        Date afternoon = new Date(((13 * 60 + 5) * 60 + 9) * 1000L);
        Date noon = new Date(12 * 3600000L);
        assertEquals("1 January 00:00:00", Phone.call(database, "formatTime", midnight, "en"));
        assertEquals("1 January 13:05:09", Phone.call(database, "formatTime", afternoon, "en"));
        assertEquals("1月1日 13:05:09", Phone.call(database, "formatTime", afternoon, "zh"));
        // The flag is set on the resources object itself, so the next formatTime calls read it
        // without any restart.
        Phone.set(texts(), "twelveHourClock", Boolean.TRUE);
        assertEquals("1 January 12:00:00 AM", Phone.call(database, "formatTime", midnight, "en"));
        assertEquals("1 January 01:05:09 PM", Phone.call(database, "formatTime", afternoon, "en"));
        assertEquals("1 January 12:00:00 PM", Phone.call(database, "formatTime", noon, "en"));
        // One second before new Date(0) falls on the previous day, 31 December, in the twelve-hour
        // form.
        assertEquals("31 December 11:59:59 PM", Phone.call(database, "formatTime", new Date(-1000L), "en"));
    }

    @Test
    public void citiesAreSortedByNameAndLayoutBufferGivesEachOnesPlace() throws Exception {
        english();
        Vector cities = (Vector) Phone.get(database(), "sortedEntries");
        int[] place = (int[]) phone.type("TextResources").getField("layoutBuffer").get(null);
        assertEquals("Algiers", Phone.call(cities.elementAt(0), "getLabel"));
        assertEquals("Yekaterinburg", Phone.call(cities.elementAt(92), "getLabel"));
        for (int i = 0; i < cities.size(); i++) {
            // The static layoutBuffer is indexed by a city's id and holds its place in
            // sortedEntries.
            assertEquals(i, place[(Integer) Phone.get(cities.elementAt(i), "id")]);
            // The comparison is strict, so two cities with the same label would fail here.
            if (i > 0)
                assertTrue(((String) Phone.call(cities.elementAt(i - 1), "getLabel"))
                        .compareTo((String) Phone.call(cities.elementAt(i), "getLabel")) < 0);
        }
    }

    @Test
    public void pageTextKeysAndWrappingToTheLineWidth() throws Exception {
        english();
        Object texts = texts();
        String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September",
                "October", "November", "December"};
        for (int key = 0; key < 12; key++)
            assertEquals(months[key], Phone.call(texts, "getKeyedString", key));
        // 250 gives a text and 251 gives the empty string.
        assertEquals("GMT-4:30 Venezuela", Phone.call(texts, "getPageString", 250));
        assertEquals("", Phone.call(texts, "getPageString", 251));
        String[][] pages = (String[][]) Phone.get(texts, "pageText");
        Font font = (Font) phone.type("Dimens").getField("fontMedium").get(null);
        // Overwriting the shared pageText array lets wrapPageEntry see a word far wider than one
        // line.
        pages[0][0] = "The quick brown fox jumps over Pneumonoultramicroscopicsilicovolcanoconiosis extraordinarily";
        String[] lines = (String[]) Phone.call(texts, "wrapPageEntry", 0);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line must fit 150 pixels in the medium font and have no space at either end.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 150 && lines[i].equals(lines[i].trim()));
            joined.append(lines[i]).append(i == lines.length - 1 ? "" : " ");
        }
        assertTrue(lines.length >= 3);
        // The long word does not start on the first two lines, which together hold exactly the
        // words before it.
        assertEquals("The quick brown fox jumps over", lines[0] + " " + lines[1]);
        // With spaces removed the lines join back to the source, so wrapping drops no letters even
        // where the long word is split.
        assertEquals(pages[0][0].replace(" ", ""), joined.toString().replace(" ", ""));
        // the restore text wraps the same way, and keeps the long word's tail when the next word does not fit after it
        String[] caption = (String[]) Phone.call(texts, "wrapToWidth", pages[0][0]);
        assertEquals(pages[0][0].replace(" ", ""), String.join("", caption).replace(" ", ""));
    }

    @Test
    public void restoreStateReadsStandbyAndCityViews() throws Exception {
        english();
        Object clock = phone.clock();
        Object database = database();
        Phone.set(database, "stateKey", "1;4000;-700");
        // From "1;4000;-700" the clock takes longitude 4000, latitude -700 and cursorX 96.
        Phone.call(clock, "restoreState");
        assertEquals(4000, Phone.get(clock, "longitude"));
        assertEquals(-700, Phone.get(clock, "latitude"));
        assertEquals(96, Phone.get(clock, "cursorX"));
        // "3;5;0" gives mode 3, and the city used is the one at place 5 of the sorted list.
        Phone.set(database, "stateKey", "3;5;0");
        Phone.call(clock, "restoreState");
        assertEquals(3, Phone.get(clock, "mode"));
        Object city = city(5);
        // The longitude becomes 4096 minus that city's offsetX.
        assertEquals(4096 - (Integer) Phone.get(city, "offsetX"), Phone.get(clock, "longitude"));
        assertTrue(phone.screen().contains("FFFFFF " + Phone.call(city, "getLabel")));
    }

    /** Saves these records, as a program that ran before would have. */
    private static void saved(String... records) throws Exception {
        RecordStore store = RecordStore.openRecordStore("wc3d200", true);
        // The count passed is the string's length, which matches the byte count only for
        // single-byte text such as these records.
        for (String record : records)
            store.addRecord(record.getBytes(), 0, record.length());
        store.closeRecordStore();
    }

    @Test
    public void startWithOneRecordOrFiveRestoresThemAndOtherCountsStartAnew() throws Exception {
        english();
        phone.stop();
        Phone.wipe();
        // With a single record "1" the phone skips the splash and comes up on the globe with
        // Chinese labels.
        saved("1");
        phone = Phone.start();
        assertEquals("WorldCanvas", phone.current().getClass().getSimpleName());
        assertEquals(Arrays.asList("选择", "菜单", "退出"), phone.labels());
        phone.command("退出");
        List<String> records = Phone.records();
        // Leaving by the exit command writes the records again, starting "1", "0", " " with " " as
        // the fifth.
        assertEquals(Arrays.asList("1", "0", " "), records.subList(0, 3));
        assertEquals(" ", records.get(4));

        Phone.wipe();
        saved("0", "1", "1;2200;-100", "3,1;99,1;5,7;", "2,0;500,1;7,9;");
        phone = Phone.start();
        assertEquals(Arrays.asList("Select", "Menu", "Exit"), phone.labels());
        // With five records the English labels come back and the clock line ends in AM or PM.
        assertTrue(phone.screen().get(0).matches("FFFFFF .* [AP]M"));
        assertEquals(2200, Phone.get(phone.clock(), "longitude"));
        assertEquals(-100, Phone.get(phone.clock(), "latitude"));
        Object[] zones = (Object[]) Phone.get(database(), "flatEntries");
        for (int i = 0; i < zones.length; i++)
            assertEquals(i == 3, Phone.get(zones[i], "forcedOn"));
        assertEquals(Boolean.FALSE, Phone.get(zones[5], "forcedOff"));
        Vector cities = (Vector) Phone.get(database(), "sortedEntries");
        for (int i = 0; i < cities.size(); i++) {
            // Only the city at place 2 is disabled, and none is marked always.
            assertEquals(i == 2, Phone.get(cities.elementAt(i), "disabled"));
            assertEquals(Boolean.FALSE, Phone.get(cities.elementAt(i), "always"));
        }
        phone.stop();

        // Three records are neither one nor five, so the phone starts anew at the splash.
        Phone.wipe();
        saved("0", "1", "1;2200;-100");
        phone = Phone.start();
        assertEquals("SplashCanvas", phone.current().getClass().getSimpleName());
        assertEquals(Arrays.asList("Select", "Exit"), phone.labels());
    }

    @Test
    public void bandInViewIsRecolouredByItsDstState() throws Exception {
        english();
        byte[][] mask = (byte[][]) Phone.get(phone.clock(), "zoneMasks");
        byte[][] texture = (byte[][]) Phone.get(phone.clock(), "data");
        // a pixel of London's band (columns 218 to 268) in the region that follows its DST
        mask[0][1078 + 220] = 32;
        phone.command("Menu");
        choose("Settings", "OK");
        choose("DST options", "OK");
        // The first DST option below the cursor gives the marked pixel the value 2.
        phone.press(Phone.DOWN);
        phone.command("OK");
        assertEquals(2, texture[0][1078 + 220]);
        assertEquals(0, texture[0][1078 + 300]);
        choose("DST options", "OK");
        phone.press(Phone.DOWN);
        // Two rows down gives -8 on the same pixel, so each choice recolours it again.
        phone.press(Phone.DOWN);
        phone.command("OK");
        assertEquals(-8, texture[0][1078 + 220]);
    }

    @Test
    public void dstOptionsRowIsSkippedWhereThereIsNoDst() throws Exception {
        english();
        // Select on the first view shows Lagos, a city with no DST.
        phone.command("Select");
        assertTrue(phone.screen().contains("FFFFFF < Lagos >"));
        phone.command("Menu");
        choose("Settings", "OK");
        phone.press(Phone.DOWN);
        // One step down from the settings' first row reaches Restore defaults, so the DST options
        // row was skipped.
        assertTrue(phone.screen().contains("FFFFFF < Restore defaults >"));
        phone.press(Phone.UP);
        assertTrue(phone.screen().contains("FFFFFF < Clock type >"));
        phone.command("Back");
        phone.command("Back");
        phone.command("Select");
        phone.command("Select");
        // The same skip holds for the GMT-2 zone, reached by turning the globe left.
        turnTo(Phone.LEFT, "FFFFFF GMT-2");
        phone.command("Menu");
        choose("Settings", "OK");
        phone.press(Phone.DOWN);
        assertTrue(phone.screen().contains("FFFFFF < Restore defaults >"));
    }
}
