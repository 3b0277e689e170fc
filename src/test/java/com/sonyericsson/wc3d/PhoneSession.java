package com.sonyericsson.wc3d;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;

/**
 * Test helper: a new phone for each test, its records wiped before and the program ended after,
 * and the steps that many tests take on it.
 */
public abstract class PhoneSession {
    protected Phone phone;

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
    protected Phone english() throws Exception {
        phone = Phone.start();
        phone.command("Select");
        // the globe finds the band in view on its first tick
        Phone.waitFor(phone.clock(), "firstScreen", Boolean.FALSE);
        return phone;
    }

    /** Holds an arrow key in short turns until the screen shows this text. */
    protected List<String> turnTo(int key, String text) throws Exception {
        List<String> screen = phone.screen();
        for (int turn = 0; turn < 80 && !shows(screen, text); turn++) {
            phone.hold(key, 60);
            screen = phone.screen();
        }
        assertTrue(text + " in " + screen, shows(screen, text));
        return screen;
    }

    /** Whether a line of the screen starts with this text. */
    protected static boolean shows(List<String> screen, String text) {
        for (String line : screen)
            if (line.startsWith(text))
                return true;
        return false;
    }

    /** Moves the cursor of the shown menu to this item and chooses it with the command. */
    protected void choose(String item, String ok) throws Exception {
        for (int row = 0; row < 6 && !phone.screen().contains("FFFFFF < " + item + " >"); row++)
            phone.press(Phone.DOWN);
        phone.command(ok);
    }

    /** Opens the settings menu from a globe view. */
    protected void settings() throws Exception {
        phone.command("Menu");
        choose("Settings", "OK");
    }

    protected Object database() {
        return Phone.get(phone.clock(), "database");
    }

    protected Object texts() {
        return Phone.get(phone.clock(), "resources");
    }

    /** A zone by its place in ClockModel.flatEntries. */
    protected Object zone(int flatIndex) {
        return ((Object[]) Phone.get(database(), "flatEntries"))[flatIndex];
    }

    /** A city by its place in the sorted city list. */
    protected Object city(int sortedIndex) {
        return ((Vector) Phone.get(database(), "sortedEntries")).elementAt(sortedIndex);
    }
}
