package com.sonyericsson.wc3d;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts WorldClock3D in MicroEmulator's headless mode, in this JVM, from the built
 * classes, and hands it keys and commands the way the phone does. Its records live in files under
 * user.home, which the build points into target/.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** The phone's side of the display: keys, commands and paints go through it. */
    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Deletes every saved record, as on a new phone. */
    static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    /** Starts the program and waits until its loading thread has finished. */
    static Phone start() throws Exception {
        return launch().await();
    }

    /** Starts the program and returns while it is still loading behind the splash. */
    static Phone launch() throws InterruptedException {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "--propertiesjad",
                "src/main/midlet/MANIFEST.MF", "com.sonyericsson.wc3d.WorldClock3D"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before)
            throw new IllegalStateException("WorldClock3D did not start");
        Phone phone = new Phone(midlet);
        until(() -> phone.display() != null && phone.current() != null, 20000);
        phone.sync();
        return phone;
    }

    Phone await() throws InterruptedException {
        until(() -> !((Thread) get(midlet, "mainThread")).isAlive(), 20000);
        sync();
        return this;
    }

    /** Waits, for so many milliseconds at most, until the condition holds. */
    static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(5);
    }

    /** Whether the program has ended and handed the phone back to the emulator. */
    boolean left() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Waits until the events handed to the display so far have been handled. */
    void sync() throws InterruptedException {
        // twice, for the screen changes that handling an event asks for
        for (int round = 0; round < 2 && !left(); round++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            for (int wait = 0; !done.await(10, TimeUnit.MILLISECONDS) && !left(); wait++)
                if (wait == 1000)
                    throw new IllegalStateException("the display does not answer");
        }
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** The program's main canvas, whether it is shown or not. */
    Object clock() {
        return get(midlet, "controller");
    }

    void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        screen();
    }

    /** Holds a key down while the globe polls it, as a thumb on the key does. */
    void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        // the globe reads a released key once more on its next tick
        waitFor(current(), "latchedKeyState", 0);
        screen();
    }

    /**
     * Waits until the program's field holds this value, as it does after a tick of the globe, and
     * fails if it never does.
     */
    static void waitFor(Object target, String name, Object value) throws InterruptedException {
        until(() -> value.equals(get(target, name)), 10000);
        assertEquals(name, value, get(target, name));
    }

    /** Ends the program if it still runs, so that it saves nothing into the next test. */
    void stop() {
        if (!left())
            midlet.notifyDestroyed();
    }

    /** The labels of the commands the soft keys offer on the shown screen. */
    List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (Command command : commands())
            labels.add(command.getLabel());
        return labels;
    }

    private List<Command> commands() {
        List<Command> commands = new ArrayList<Command>();
        Vector shown = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < shown.size(); i++)
            commands.add(((CommandUI) shown.elementAt(i)).getCommand());
        return commands;
    }

    /** Chooses the command with this label on the shown screen. */
    void command(String label) throws InterruptedException {
        for (final Command command : commands()) {
            if (command.getLabel().equals(label)) {
                // on the event thread, as a soft key's command
                final Displayable shown = current();
                display().getDisplay().callSerially(() -> display().commandAction(command, shown));
                sync();
                if (!left())
                    screen();
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + labels());
    }

    /**
     * Paints the shown screen and returns its texts, each as "RRGGBB text". It paints a few
     * frames first, as the menus and the city list slide in before their text shows. Each key and
     * command is followed by this, as on the phone, whose screen follows at once.
     */
    List<String> screen() throws InterruptedException {
        Recorder recorder = null;
        for (int frame = 0; frame < 9; frame++) {
            final Recorder frameRecorder = recorder = new Recorder();
            display().getDisplay().callSerially(() -> display().paint(frameRecorder));
            sync();
        }
        return recorder.texts;
    }

    /** The records the program has saved, from record 1 on. */
    static List<String> records() throws Exception {
        List<String> records = new ArrayList<String>();
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
            return records;
        RecordStore store = RecordStore.openRecordStore("wc3d200", false);
        for (int i = 1; i <= store.getNumRecords(); i++)
            records.add(new String(store.getRecord(i)));
        store.closeRecordStore();
        return records;
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the program's own classes, which live in the emulator's class loader. */
    static Object call(Object target, String name, Object... args) {
        try {
            Class type = target instanceof Class ? (Class) target : target.getClass();
            for (Class c = type; c != null; c = c.getSuperclass()) {
                Method[] methods = c.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                        methods[i].setAccessible(true);
                        return methods[i].invoke(target instanceof Class ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A program class as the emulator loaded it. */
    Class type(String name) throws ClassNotFoundException {
        return Class.forName("com.sonyericsson.wc3d." + name, true, midlet.getClass().getClassLoader());
    }

    /** Keeps the texts a paint draws and the colour of each; draws nothing. */
    static final class Recorder extends Graphics {
        final List<String> texts = new ArrayList<String>();
        private int color;

        public void setColor(int rgb) {
            color = rgb & 0xFFFFFF;
        }

        public void setColor(int red, int green, int blue) {
            setColor((red << 16) | (green << 8) | blue);
        }

        public void drawString(String text, int x, int y, int anchor) {
            String hex = Integer.toHexString(0x1000000 | color).substring(1).toUpperCase();
            texts.add(hex + " " + text);
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }
    }
}
