/*
 * Drives the whole program through Phone, the way a user would, and checks each behaviour in two
 * ways. It compares the painted texts, each given as colour plus text, and it reads or calls
 * private fields and methods of the program's objects through reflection. Times are checked
 * against the real GMT clock rather than fixed values, so the checks that involve hours use
 * showsHour, which allows for a clock tick between painting and checking. Records written by one
 * run are read back directly from the emulator's record store, and one test then launches the
 * program again to see them restored.
 */
package com.sonyericsson.wc3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** One test for each job of the program, run as the phone runs it. */
public class JobsTest extends PhoneSession {
    /**
     * The exact painted line for each of these zones, in the format colour plus zone text.
     */
    private static final String LONDON = "FFFFFF GMT London, Dublin, Lisbon";
    private static final String AZORES = "FFFFFF GMT-1 Azores, Cape Verde";

    /** Whether the line shows the hour at this offset from GMT, now or a moment ago. */
    static boolean showsHour(String line, int offsetHours) {
        // Tries the current time and then 5 s before it, so a line painted just before the hour
        // changed still matches. For example, a line painted at 10:59:58 and checked at 11:00:01
        // fails at moment 0 (hour 11) but matches " 10:" at moment 1.
        for (int moment = 0; moment < 2; moment++) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Converts the offset in hours to milliseconds: -1 gives -3600000.
            calendar.setTimeInMillis(System.currentTimeMillis() + offsetHours * 3600000L - moment * 5000L);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // The hour is zero-padded with a leading space, so hour 7 matches " 07:". The space
            // prevents a match with the minutes field, which is preceded by ":".
            if (line.contains((hour < 10 ? " 0" : " ") + hour + ":"))
                return true;
        }
        return false;
    }

    @Test
    public void startLoadsTextsAndClockBehindTheSplash() throws Exception {
        phone = Phone.start();
        assertEquals("SplashCanvas", phone.current().getClass().getSimpleName());
        // The progress bar stands at its maximum once the loading thread has finished.
        assertEquals(phone.type("Dimens").getField("progressMax").get(null), Phone.get(phone.current(), "splashProgress"));
        String[][] pages = (String[][]) Phone.get(texts(), "pageText");
        // Page text is indexed first by language (0 English, 1 Chinese); entry 80 is the same
        // month name in both.
        assertEquals("January", pages[0][80]);
        assertEquals("一月", pages[1][80]);
        assertEquals(93, ((Vector) Phone.get(database(), "sortedEntries")).size());
        assertEquals(Arrays.asList("323232 Language", "FFFFFF < English >", "323232 中文"), phone.screen());
    }

    @Test
    public void firstStartChoosesAndSavesTheLanguage() throws Exception {
        phone = Phone.start();
        assertEquals(Arrays.asList("Select", "Exit"), phone.labels());
        phone.press(Phone.DOWN);
        assertTrue(phone.screen().contains("FFFFFF < 中文 >"));
        // A second DOWN wraps back from the last language to the first.
        phone.press(Phone.DOWN);
        assertTrue(phone.screen().contains("FFFFFF < English >"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals("WorldCanvas", phone.current().getClass().getSimpleName());
        assertEquals(Arrays.asList("选择", "菜单", "退出"), phone.labels());
        // Choosing a language writes exactly one record, "1".
        assertEquals(Arrays.asList("1"), Phone.records());
    }

    @Test
    public void exitAndCancelLeaveTheFirstStartWithoutSaving() throws Exception {
        phone = Phone.start();
        // the clock's Cancel command, offered while no language is chosen
        Object clock = phone.clock();
        Command cancel = (Command) Phone.get(clock, "cancelCommand");
        assertEquals("Cancel", cancel.getLabel());
        assertEquals(Command.CANCEL, cancel.getCommandType());
        // The command is sent straight to the clock's commandAction with the clock as the
        // displayable.
        phone.display().commandAction(cancel, (Displayable) clock);
        assertTrue(phone.left());
        assertEquals(0, Phone.records().size());

        phone = Phone.start();
        phone.command("Exit");
        assertTrue(phone.left());
        // Leaving by either route writes no record.
        assertEquals(0, Phone.records().size());
    }

    @Test
    public void arrowKeysTurnTheGlobeToAZoneAndItsTime() throws Exception {
        english();
        List<String> screen = phone.screen();
        assertTrue(screen.contains(LONDON));
        // The first line is the clock: GMT's hour for London's zone, one hour less once the globe
        // has turned to the Azores.
        assertTrue(showsHour(screen.get(0), 0));
        screen = turnTo(Phone.LEFT, AZORES);
        assertTrue(screen.get(0), showsHour(screen.get(0), -1));
    }

    @Test
    public void gameKeysCAndDZoomOutsideTheCityList() throws Exception {
        english();
        Canvas canvas = (Canvas) phone.current();
        Class dimens = phone.type("Dimens");
        // The zoom starts at 350 and moves in steps of 50, so 5 steps reach 600. Holding D for
        // longer covers the 8 steps from 600 down to 200.
        phone.hold(canvas.getKeyCode(Canvas.GAME_C), 600);
        assertEquals(dimens.getField("maxZoom").get(null), Phone.get(phone.clock(), "zoom"));
        phone.hold(canvas.getKeyCode(Canvas.GAME_D), 900);
        assertEquals(dimens.getField("minZoom").get(null), Phone.get(phone.clock(), "zoom"));
        phone.command("Select");
        // With the city list open, C no longer changes the zoom, which stays at its minimum.
        phone.hold(canvas.getKeyCode(Canvas.GAME_C), 300);
        assertEquals(dimens.getField("minZoom").get(null), Phone.get(phone.clock(), "zoom"));
    }

    @Test
    public void cityListWrapsJumpsByLetterAndTurnsTheGlobe() throws Exception {
        english();
        phone.command("Select");
        // Key 2 jumps to Algiers; UP from there wraps to Yekaterinburg, the last city, and a
        // repeated DOWN wraps back.
        phone.press(Canvas.KEY_NUM2);
        List<String> screen = phone.screen();
        assertTrue(screen.contains("FFFFFF < Algiers >"));
        assertTrue(screen.contains("FFFFFF Algiers"));
        assertTrue(showsHour(screen.get(2), 1));
        phone.press(Phone.UP);
        assertTrue(phone.screen().contains("FFFFFF Yekaterinburg"));
        phone.display().keyRepeated(Phone.DOWN);
        phone.sync();
        assertTrue(phone.screen().contains("FFFFFF Algiers"));
        // Pressing 2 again moves on to the next letter, B. Key 7 then lands on Paris, and the
        // globe turns to longitude 2032, the value the exit test later finds saved.
        phone.press(Canvas.KEY_NUM2);
        assertTrue(phone.screen().contains("FFFFFF Baghdad"));
        phone.press(Canvas.KEY_NUM7);
        assertTrue(phone.screen().contains("FFFFFF Paris"));
        assertEquals(4096 - 2064, Phone.get(phone.clock(), "longitude"));
    }

    @Test
    public void pointingShowsTheNearestCityAndSelectGoesToItsZone() throws Exception {
        english();
        phone.command("Select");
        phone.press(Canvas.KEY_NUM7);
        assertTrue(phone.screen().contains("FFFFFF < Paris >"));
        phone.command("Select");
        assertTrue(phone.screen().contains("FFFFFF Paris"));
        turnTo(Phone.RIGHT, "FFFFFF Brussels");
        phone.command("Select");
        // Waits until the clock's repaint field is false before reading the screen, so the zone
        // line reflects the finished move.
        Phone.waitFor(phone.clock(), "repaint", Boolean.FALSE);
        assertTrue(phone.screen().contains("FFFFFF GMT+1 Paris, Berlin, Rome,"));
    }

    @Test
    public void menuOpensFromAGlobeViewAndBackReturnsToIt() throws Exception {
        english();
        phone.command("Select");
        phone.command("Menu");
        assertEquals(Arrays.asList("OK", "Back"), phone.labels());
        assertTrue(phone.screen().contains("FFFFFF < Save this view >"));
        phone.press(Phone.UP);
        // UP from the first row wraps to the last row, Exit; two DOWNs from there reach the second
        // row.
        assertTrue(phone.screen().contains("FFFFFF < Exit >"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertTrue(phone.screen().contains("FFFFFF < Go to saved view >"));
        phone.command("Back");
        // Back restores the globe's three commands and its view.
        assertEquals(Arrays.asList("Select", "Menu", "Exit"), phone.labels());
        assertTrue(phone.screen().contains("FFFFFF < Lagos >"));
    }

    @Test
    public void savedViewComesBackWithGoToSavedView() throws Exception {
        english();
        turnTo(Phone.LEFT, AZORES);
        phone.command("Menu");
        phone.command("OK");
        Object longitude = Phone.get(phone.clock(), "longitude");
        // Saving the view stores "1;longitude;0" in the database, using the longitude that is in
        // view.
        assertEquals("1;" + longitude + ";0", Phone.get(database(), "stateKey"));
        turnTo(Phone.RIGHT, LONDON);
        phone.command("Menu");
        // The second row, Go to saved view, turns the globe back to the stored longitude.
        phone.press(Phone.DOWN);
        phone.command("OK");
        assertEquals(longitude, Phone.get(phone.clock(), "longitude"));
        assertTrue(phone.screen().contains(AZORES));
    }

    @Test
    public void clockTypeSwitchesBetween12And24Hours() throws Exception {
        english();
        settings();
        phone.command("OK");
        assertTrue(phone.screen().contains("323232 Clock type"));
        // UP followed by OK sets the 12-hour clock; the date line then ends in AM or PM. That
        // suffix must match GMT's current half of the day, since London's zone is in view.
        phone.press(Phone.UP);
        phone.command("OK");
        phone.command("Back");
        phone.command("Back");
        String time = phone.screen().get(0);
        assertTrue(time, time.matches("FFFFFF \\d+ December (0[1-9]|1[0-2]):\\d\\d:\\d\\d [AP]M"));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        assertTrue(time.endsWith(now.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));
        settings();
        phone.command("OK");
        // DOWN followed by FIRE switches back; the hour then has two digits and no suffix.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.command("Back");
        phone.command("Back");
        assertTrue(phone.screen().get(0).matches("FFFFFF \\d+ December \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void dstOptionsForceTheZoneInViewAndItsNextZone() throws Exception {
        english();
        turnTo(Phone.RIGHT, "FFFFFF GMT+2 Athens");
        settings();
        choose("DST options", "OK");
        // The fifth row of the DST list is Cairo's zone, GMT+2. Forcing it on sets forcedOn on
        // zone 18.
        for (int row = 0; row < 4; row++)
            phone.press(Phone.DOWN);
        List<String> screen = phone.screen();
        assertTrue(screen.toString(), screen.contains("323232 GMT+2 Cairo") && screen.contains("FFFFFF < On >"));
        phone.command("OK");
        phone.command("Back");
        phone.command("Back");
        assertEquals(Boolean.TRUE, Phone.get(zone(18), "forcedOn"));
        screen = phone.screen();
        assertTrue(screen.get(0), screen.get(0).startsWith("FFFFFF") && showsHour(screen.get(0), 2));
        assertTrue(screen.get(1), screen.get(1).startsWith("FFFF00") && showsHour(screen.get(1), 3));
    }

    @Test
    public void restoreDefaultsAsksFirstAndClearsTheOverrides() throws Exception {
        english();
        settings();
        choose("DST options", "OK");
        phone.press(Phone.DOWN);
        phone.command("OK");
        // The second row of the DST list forces zone 15 on.
        assertEquals(Boolean.TRUE, Phone.get(zone(15), "forcedOn"));
        choose("Restore defaults", "OK");
        assertEquals(Arrays.asList("Yes", "No"), phone.labels());
        List<String> screen = phone.screen();
        // The confirmation text scrolls one line per DOWN.
        assertEquals("323232 All daylight saving time", screen.get(0).trim());
        phone.press(Phone.DOWN);
        assertEquals("323232 choices for time zones", phone.screen().get(0).trim());
        // No leaves the override in place; only Yes clears it.
        phone.command("No");
        assertEquals(Boolean.TRUE, Phone.get(zone(15), "forcedOn"));
        choose("Restore defaults", "OK");
        phone.command("Yes");
        Object[] zones = (Object[]) Phone.get(database(), "flatEntries");
        for (int i = 0; i < zones.length; i++) {
            assertEquals(Boolean.FALSE, Phone.get(zones[i], "forcedOn"));
            // After the reset, no zone is forced on, and exactly zones 0, 1, 12 and 24 are forced
            // off.
            assertEquals(i == 0 || i == 1 || i == 12 || i == 24, Phone.get(zones[i], "forcedOff"));
        }
    }

    @Test
    public void languageReloadsTextsCommandsAndCityOrder() throws Exception {
        english();
        settings();
        choose("Language", "OK");
        phone.press(Phone.DOWN);
        phone.command("OK");
        // The soft-key labels change language at once, and the record store still holds only the
        // single record "1".
        assertEquals(Arrays.asList("确定", "返回"), phone.labels());
        assertEquals(Arrays.asList("1"), Phone.records());
        phone.command("返回");
        phone.command("返回");
        List<String> screen = phone.screen();
        assertTrue(screen.toString(), screen.get(0).matches("FFFFFF \\d+月\\d+日 \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(screen.contains("FFFFFF GMT 伦敦、都柏林、里斯本"));
        String previous = "";
        // After the reload, the labels of all 93 cities are in non-decreasing String.compareTo
        // order.
        for (int i = 0; i < 93; i++) {
            String label = (String) Phone.call(city(i), "getLabel");
            assertTrue(previous + " before " + label, previous.compareTo(label) <= 0);
            previous = label;
        }
    }

    @Test
    public void helpHasFourPagesThatScroll() throws Exception {
        english();
        phone.command("Menu");
        choose("Help", "OK");
        List<String> screen = phone.screen();
        assertTrue(screen.contains("FFFFFF 1/4"));
        assertEquals("323232 Turn the globe with", screen.get(0).trim());
        // Paging from 2/4 takes two RIGHT presses to reach 4/4; the third RIGHT keeps it there,
        // and LEFT goes back to 3/4.
        phone.press(Phone.RIGHT);
        assertTrue(phone.screen().contains("FFFFFF 2/4"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertTrue(phone.screen().contains("FFFFFF 4/4"));
        phone.press(Phone.LEFT);
        screen = phone.screen();
        assertTrue(screen.contains("FFFFFF 3/4"));
        assertEquals("323232 Press Select again to", screen.get(0).trim());
        // DOWN scrolls the page text by one line, and UP scrolls it back.
        phone.press(Phone.DOWN);
        assertEquals("323232 point freely. Move the", phone.screen().get(0).trim());
        phone.press(Phone.UP);
        assertEquals("323232 Press Select again to", phone.screen().get(0).trim());
    }

    @Test
    public void exitSavesFiveRecordsAndTheNextStartRestoresThem() throws Exception {
        english();
        phone.command("Select");
        phone.press(Canvas.KEY_NUM7);
        assertTrue(phone.screen().contains("FFFFFF < Paris >"));
        settings();
        choose("DST options", "OK");
        phone.press(Phone.DOWN);
        phone.command("OK");
        phone.command("Back");
        phone.command("Back");
        phone.command("Select");
        phone.command("Select");
        Phone.waitFor(phone.clock(), "repaint", Boolean.FALSE);
        phone.command("Menu");
        choose("Save this view", "OK");
        settings();
        phone.command("OK");
        phone.press(Phone.UP);
        phone.command("OK");
        choose("DST options", "OK");
        phone.press(Phone.DOWN);
        phone.command("OK");
        choose("Language", "OK");
        phone.press(Phone.DOWN);
        phone.command("OK");
        phone.command("返回");
        phone.command("返回");
        phone.command("退出");
        assertTrue(phone.left());
        List<String> records = Phone.records();
        // Records 0 and 1 both hold "1". Record 2 is the saved view, record 3 the zone overrides,
        // and record 4 the single city override as "index,1;".
        assertEquals(Arrays.asList("1", "1"), records.subList(0, 2));
        // the saved view is Paris's longitude; zones without DST are saved as forced off
        assertTrue(records.get(2), records.get(2).startsWith("1;2032;"));
        assertEquals("0,0;1,0;7,0;13,0;16,1;25,0;", records.get(3));

        phone = Phone.launch();
        // While the second start is still loading, only Back is offered, already in Chinese.
        assertEquals(Arrays.asList("返回"), phone.labels());
        phone.await();
        assertEquals(Arrays.asList("选择", "菜单", "退出"), phone.labels());
        List<String> screen = phone.screen();
        assertTrue(screen.get(0), screen.get(0).matches("FFFFFF .* (0[1-9]|1[0-2]):\\d\\d:\\d\\d [上下]午"));
        assertTrue(screen.contains("FFFFFF GMT 伦敦、都柏林、里斯本"));
        assertEquals(2032, Phone.get(phone.clock(), "longitude"));
        assertEquals(Boolean.TRUE, Phone.get(zone(16), "forcedOn"));
        for (int i = 0; i < 93; i++)
            assertEquals(records.get(4).equals(i + ",1;"), Phone.get(city(i), "always"));
        assertEquals("巴黎", Phone.call(city(Integer.parseInt(records.get(4).split(",")[0])), "getLabel"));
    }

    @Test
    public void dstRuleTakesThisYearsPairClampedToTheTable() throws Exception {
        phone = Phone.start();
        // Sydney's zone takes the last pair of its table, from October 2014 to March 2015
        Object sydney = Phone.get(zone(33), "dstTable");
        // An instant inside the table's last pair counts as DST; the current time does not.
        assertEquals(Boolean.TRUE, Phone.call(sydney, "isInDst", new java.util.Date(1417392000000L)));
        assertEquals(Boolean.FALSE, Phone.call(sydney, "isInDst", new java.util.Date(System.currentTimeMillis())));
        int[] table = ((int[][]) phone.type("TextResources").getField("transitionTables").get(null))[0];
        // Builds a window from the first transition table with argument 8.
        Object window = phone.type("TimeWindow").getConstructor(int[].class, int.class).newInstance(table, 8);
        // Table entries times 10000 give milliseconds. One millisecond after entry 18 falls inside
        // that window.
        assertEquals(Boolean.TRUE, Phone.call(window, "isInRange", new java.util.Date(table[18] * 10000L + 1)));
    }
}
