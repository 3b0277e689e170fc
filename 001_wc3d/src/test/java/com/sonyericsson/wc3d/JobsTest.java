package com.sonyericsson.wc3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test for each job of the program, run as the phone runs it. */
public class JobsTest {
    private static final String LONDON = "FFFFFF GMT London, Dublin, Lisbon";
    private static final String AZORES = "FFFFFF GMT-1 Azores, Cape Verde";

    private Phone phone;

    @Before
    public void newPhone() {
        Phone.wipe();
    }

    @After
    public void endPhone() {
        if (phone != null)
            phone.stop();
    }

    /** Starts on a new phone and chooses English on the splash. */
    private Phone english() throws Exception {
        phone = Phone.start();
        phone.command("Select");
        // the globe finds the band in view on its first tick
        Thread.sleep(150);
        return phone;
    }

    /** Holds an arrow key in short turns until the screen shows this text. */
    static List<String> turnTo(Phone phone, int key, String text) throws Exception {
        List<String> screen = phone.screen();
        for (int turn = 0; turn < 80 && !screen.contains(text); turn++) {
            phone.hold(key, 60);
            screen = phone.screen();
        }
        assertTrue(text + " in " + screen, screen.contains(text));
        return screen;
    }

    /** The hour at this offset from GMT, as the clock shows it, now or a moment ago. */
    static boolean showsHour(String line, int offsetHours, int after) {
        for (int moment = 0; moment < 2; moment++) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTimeInMillis(System.currentTimeMillis() + (offsetHours + after) * 3600000L - moment * 5000L);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (line.contains((hour < 10 ? " 0" : " ") + hour + ":"))
                return true;
        }
        return false;
    }

    private static Object database(Phone phone) {
        return Phone.get(phone.clock(), "database");
    }

    private static Object zone(Phone phone, int flatIndex) {
        return ((Object[]) Phone.get(database(phone), "flatEntries"))[flatIndex];
    }

    private static Object city(Phone phone, int sortedIndex) {
        return ((Vector) Phone.get(database(phone), "sortedEntries")).elementAt(sortedIndex);
    }

    /** Moves the cursor of the shown menu to this item and chooses it with the command. */
    static void choose(Phone phone, String item, String ok) throws Exception {
        for (int row = 0; row < 6 && !phone.screen().contains("FFFFFF < " + item + " >"); row++)
            phone.press(Phone.DOWN);
        phone.command(ok);
    }

    /** Opens the settings menu from a globe view. */
    private void settings() throws Exception {
        phone.command("Menu");
        choose(phone, "Settings", "OK");
    }

    @Test
    public void startLoadsTextsAndClockBehindTheSplash() throws Exception {
        phone = Phone.start();
        assertEquals("SplashCanvas", phone.current().getClass().getSimpleName());
        assertEquals(phone.type("Dimens").getField("progressMax").get(null), Phone.get(phone.current(), "splashProgress"));
        String[][] pages = (String[][]) Phone.get(Phone.get(phone.clock(), "midlet"), "pageText");
        assertEquals("January", pages[0][80]);
        assertEquals("一月", pages[1][80]);
        assertEquals(93, ((Vector) Phone.get(database(phone), "sortedEntries")).size());
        assertEquals(Arrays.asList("323232 Language", "FFFFFF < English >", "323232 中文"), phone.screen());
    }

    @Test
    public void firstStartChoosesAndSavesTheLanguage() throws Exception {
        phone = Phone.start();
        assertEquals(Arrays.asList("Select", "Exit"), phone.labels());
        phone.press(Phone.DOWN);
        assertTrue(phone.screen().contains("FFFFFF < 中文 >"));
        phone.press(Phone.DOWN);
        assertTrue(phone.screen().contains("FFFFFF < English >"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals("WorldCanvas", phone.current().getClass().getSimpleName());
        assertEquals(Arrays.asList("选择", "菜单", "退出"), phone.labels());
        assertEquals(Arrays.asList("1"), Phone.records());
    }

    @Test
    public void exitAndCancelLeaveTheFirstStartWithoutSaving() throws Exception {
        phone = Phone.start();
        // the clock's Cancel command, offered while no language is chosen
        Object clock = phone.clock();
        Command cancel = (Command) Phone.get(clock, "settingsCommand");
        assertEquals("Cancel", cancel.getLabel());
        assertEquals(Command.CANCEL, cancel.getCommandType());
        phone.display().commandAction(cancel, (Displayable) clock);
        assertTrue(phone.left());
        assertEquals(0, Phone.records().size());

        phone = Phone.start();
        phone.command("Exit");
        assertTrue(phone.left());
        assertEquals(0, Phone.records().size());
    }

    @Test
    public void arrowKeysTurnTheGlobeToAZoneAndItsTime() throws Exception {
        english();
        List<String> screen = phone.screen();
        assertTrue(screen.contains(LONDON));
        assertTrue(showsHour(screen.get(0), 0, 0));
        screen = turnTo(phone, Phone.LEFT, AZORES);
        assertTrue(screen.get(0), showsHour(screen.get(0), -1, 0));
    }

    @Test
    public void gameKeysCAndDZoomOutsideTheCityList() throws Exception {
        english();
        Canvas canvas = (Canvas) phone.current();
        Class dimens = phone.type("Dimens");
        phone.hold(canvas.getKeyCode(Canvas.GAME_C), 600);
        assertEquals(dimens.getField("maxZoom").get(null), Phone.get(phone.clock(), "zoom"));
        phone.hold(canvas.getKeyCode(Canvas.GAME_D), 900);
        assertEquals(dimens.getField("minZoom").get(null), Phone.get(phone.clock(), "zoom"));
        phone.command("Select");
        phone.hold(canvas.getKeyCode(Canvas.GAME_C), 300);
        assertEquals(dimens.getField("minZoom").get(null), Phone.get(phone.clock(), "zoom"));
    }

    @Test
    public void cityListWrapsJumpsByLetterAndTurnsTheGlobe() throws Exception {
        english();
        phone.command("Select");
        phone.press(Canvas.KEY_NUM2);
        List<String> screen = phone.screen();
        assertTrue(screen.contains("FFFFFF < Algiers >"));
        assertTrue(screen.contains("FFFFFF Algiers"));
        assertTrue(showsHour(screen.get(2), 1, 0));
        phone.press(Phone.UP);
        assertTrue(phone.screen().contains("FFFFFF Yekaterinburg"));
        phone.display().keyRepeated(Phone.DOWN);
        phone.sync();
        assertTrue(phone.screen().contains("FFFFFF Algiers"));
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
        turnTo(phone, Phone.RIGHT, "FFFFFF Brussels");
        phone.command("Select");
        Thread.sleep(200);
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
        assertTrue(phone.screen().contains("FFFFFF < Exit >"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertTrue(phone.screen().contains("FFFFFF < Go to saved view >"));
        phone.command("Back");
        assertEquals(Arrays.asList("Select", "Menu", "Exit"), phone.labels());
        assertTrue(phone.screen().contains("FFFFFF < Lagos >"));
    }

    @Test
    public void savedViewComesBackWithGoToSavedView() throws Exception {
        english();
        turnTo(phone, Phone.LEFT, AZORES);
        phone.command("Menu");
        phone.command("OK");
        Object longitude = Phone.get(phone.clock(), "longitude");
        assertEquals("1;" + longitude + ";0", Phone.get(database(phone), "stateKey"));
        turnTo(phone, Phone.RIGHT, LONDON);
        phone.command("Menu");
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
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.command("Back");
        phone.command("Back");
        assertTrue(phone.screen().get(0).matches("FFFFFF \\d+ December \\d\\d:\\d\\d:\\d\\d"));
    }
}
