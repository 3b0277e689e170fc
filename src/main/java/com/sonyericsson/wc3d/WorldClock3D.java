/*
 * Runs the world-clock MIDlet: the constructor opens the record store and counts its records, and
 * startApp starts the splash canvas thread and a second thread running run. run reads the saved
 * records, loads the locale list and text, builds the WorldCanvas controller, reapplies the saved
 * clock type, DST overrides, city states and view while advancing the splash progress, and then
 * switches the display to the controller. destroyApp writes the state back as five records,
 * locale, clock type, view, DST overrides and city states, which run reads back by record IDs 1 to
 * 5.
 */
package com.sonyericsson.wc3d;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class WorldClock3D
    extends MIDlet
    implements Runnable
{
    String currentLocale;
    public int currentIndex;
    private Display display;
    public Vector localeList;
    /**
     * Locale codes in the order of the locale1, locale2, ... application properties; the saved
     * locale record stores a position in this list.
     */
    private Vector locales;
    WorldCanvas controller;
    private SplashCanvas canvas;
    private RecordStore recordStore;

    /**
     * The null checks keep a repeated startApp from creating another splash canvas or starting
     * either thread again.
     */
    public void startApp()
    {
        if (canvas == null)
            canvas = new SplashCanvas(this);
        if (canvasThread == null)
        {
            canvasThread = new Thread(canvas);
            canvasThread.start();
        }
        if (mainThread == null)
        {
            mainThread = new Thread(this);
            mainThread.start();
        }
    }

    public void pauseApp()
    {}

    public void destroyApp(boolean flag)
    {
        if (controller != null && controller.started)
        {
            // save the state; saveLocale opens and closes the store itself
            saveLocale();
            // get access to record store
            try
            {
                // This open is matched by the close below and comes after saveLocale's close,
                // since MicroEmulator, unlike MIDP, closes a store at its first close however
                // often it was opened. The store is open for the four saves after it.
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            // These saves run in this order because each adds its record only when the store holds
            // exactly the records before it, so record IDs 2 to 5 line up with what run reads.
            saveClockType();
            saveView();
            saveDstOverrides();
            saveCityStates();
            // save done, close record store
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            System.gc();
        }
    }

    /**
     * Replaces currentLocale with the last listed locale sharing its first two characters, then
     * stores that locale's list index as decimal text in record 1, adding it to an empty store and
     * overwriting it otherwise. For example, with locales en, fr, de, a currentLocale starting
     * with fr is saved as the text 1.
     */
    public final void saveLocale()
    {
        for (int i = 0; i < locales.size(); i++)
            if (((String)locales.elementAt(i)).startsWith(currentLocale.substring(0, 2)))
                currentLocale = (String)locales.elementAt(i);

        String s = Integer.toString(locales.indexOf(currentLocale));
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
        }
        // add a record containing the saved locale's index
        try
        {
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(s.getBytes(), 0, s.length());
            else
                recordStore.setRecord(1, s.getBytes(), 0, s.length());
        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
        }
        // save complete, close record store
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Record 2 holds 1 for a twelve-hour clock and 0 otherwise; the store must be open and already
     * hold record 1.
     */
    private void saveClockType()
    {
        String s = Integer.toString(resources.twelveHourClock ? 1 : 0);
        try
        {
            if (recordStore.getNumRecords() == 1)
                recordStore.addRecord(s.getBytes(), 0, s.length());
            else
                recordStore.setRecord(2, s.getBytes(), 0, s.length());
        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
        }
    }

    private void saveView()
    {
        // Record 3 holds the view key as is; run restores it unless it equals a single space.
        String s = controller.database.stateKey;
        try
        {
            if (recordStore.getNumRecords() == 2)
                recordStore.addRecord(s.getBytes(), 0, s.length());
            else
                recordStore.setRecord(3, s.getBytes(), 0, s.length());
        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
        }
    }

    private void saveDstOverrides()
    {
        ClockModel clockmodel = controller.database;
        int i = clockmodel.flatEntries.length;
        // Writes one index,value; pair per flat entry with a forced flag, forcedOn winning over
        // forcedOff, and skips entries with neither. For example, entry 0 forced off and entry 2
        // forced on give 0,0;2,1; while i + i is only the starting capacity.
        StringBuffer stringbuffer = new StringBuffer(i + i);
        for (int j = 0; j < i; j++)
        {
            TimeMap timemap = clockmodel.flatEntries[j];
            if (timemap.forcedOn)
            {
                stringbuffer.append(j);
                stringbuffer.append(",1;");
            } else
            if (timemap.forcedOff)
            {
                stringbuffer.append(j);
                stringbuffer.append(",0;");
            }
        }

        String s = stringbuffer.toString();
        try
        {
            if (recordStore.getNumRecords() == 3)
                recordStore.addRecord(s.getBytes(), 0, s.length());
            else
                recordStore.setRecord(4, s.getBytes(), 0, s.length());
        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
        }
    }

    private void saveCityStates()
    {
        ClockModel clockmodel = controller.database;
        // Same index,value; format as the DST overrides, but over sortedEntries, with 1 for always
        // and 0 for disabled.
        int i = clockmodel.sortedEntries.size();
        StringBuffer stringbuffer = new StringBuffer(i + i);
        for (int j = 0; j < i; j++)
        {
            ScheduledEntry scheduledentry = (ScheduledEntry)clockmodel.sortedEntries.elementAt(j);
            if (scheduledentry.always)
            {
                stringbuffer.append(j);
                stringbuffer.append(",1;");
            } else
            if (scheduledentry.disabled)
            {
                stringbuffer.append(j);
                stringbuffer.append(",0;");
            }
        }

        // An empty result is stored as a single space; on loading, a space holds no semicolon, so
        // the parse loop in run applies nothing.
        String s = " ";
        if (!stringbuffer.toString().equals(""))
            s = stringbuffer.toString();
        try
        {
            if (recordStore.getNumRecords() == 4)
                recordStore.addRecord(s.getBytes(), 0, s.length());
            else
                recordStore.setRecord(5, s.getBytes(), 0, s.length());
        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
        }
    }

    /**
     * controller is cleared before destroyApp runs, so its controller check fails and nothing is
     * saved on this path, whereas terminate keeps the controller and saves.
     */
    public final void exitApp()
    {
        // destroy controller instance so memory can be reclaimed
        controller = null;
        System.gc();
        // destroy application and notify MIDlet App Manager
        destroyApp(true);
        notifyDestroyed();
    }

    protected final void terminate()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public final int getCurrentIndex()
    {
        return locales.indexOf(currentLocale);
    }

    /**
     * Reads numLocales and then the properties locale1 to localeN into locales; if numLocales is
     * missing or not a number, the exception is printed and locales stays unassigned.
     */
    private void loadLocales()
    {
        try
        {
            int i = Integer.parseInt(getAppProperty("numLocales"));
            locales = new Vector(i);
            for (int j = 1; j < i + 1; j++)
            {
                String s = getAppProperty(new StringBuffer().append("locale").append(j).toString());
                locales.addElement(s);
            }

        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
        }
    }

    public final String getLocale(int i)
    {
        return (String)locales.elementAt(i);
    }

    private Thread mainThread;
    private int recordCount;
    public boolean needsSetup;
    public boolean finishedLoading;
    public boolean useDefaultLocale;
    private String recordStoreName;
    private Thread canvasThread;
    private TextResources resources;
    
    /**
     * Opening with create set lets recordCount reflect what an earlier run saved; if opening
     * fails, recordCount stays 0 and run treats the start as a first run.
     */
    public WorldClock3D()
    {
        recordCount = 0;
        recordStoreName = "wc3d200";
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recordCount = recordStore.getNumRecords();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        TextResources.loadLanguages(this);
        canvas = new SplashCanvas(this);
    }

    public void run()
    {
        String savedLocale = "";
        String savedView = " ";
        String savedClockType = "";
        String savedDstOverrides = "";
        String savedCityStates = " ";
        // One record means only the locale was saved, five means the full state. Any other count,
        // including 0, sets needsSetup and finishedLoading, and with finishedLoading set the
        // showController call at the end of run is skipped.
        if (recordCount == 1)
        {
            try
            {
                savedLocale = new String(recordStore.getRecord(1));
            }
            catch (Exception exception1)
            {
                exception1.printStackTrace();
            }
            needsSetup = false;
            finishedLoading = false;
        } else
        if (recordCount == 5)
        {
            try
            {
                savedLocale = new String(recordStore.getRecord(1));
                savedClockType = new String(recordStore.getRecord(2));
                savedView = new String(recordStore.getRecord(3));
                savedDstOverrides = new String(recordStore.getRecord(4));
                savedCityStates = new String(recordStore.getRecord(5));
            }
            catch (Exception exception2)
            {
                exception2.printStackTrace();
            }
            needsSetup = false;
            finishedLoading = false;
        } else
        {
            needsSetup = true;
            finishedLoading = true;
        }
        loadLocales();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        // Yields until the splash canvas reports it has painted, so progress starts only after the
        // splash is on screen.
        while (!canvas.painted) 
            Thread.yield();
        canvas.splashProgress += 6;

        try
        {
           // The store opened in the constructor is closed once its records are read; destroyApp
           // reopens it to save.
           recordStore.closeRecordStore();
        }
        catch (Exception exception3)
        {
            exception3.printStackTrace();
        }

        // load text resources
        resources = new TextResources();
        resources.loadPages(locales);
        // A saved index at or past the end of the locale list falls back to 0. Without a saved
        // locale, useDefaultLocale takes the index from WorldCanvas.currentIndex; otherwise
        // language 0 is used and currentIndex keeps its value.
        if (!savedLocale.equals(""))
        {
            currentIndex = Integer.parseInt(savedLocale);
            if (currentIndex >= locales.size())
                currentIndex = 0;
            resources.setLanguage(currentIndex);
        } else
        if (useDefaultLocale)
        {
            currentIndex = WorldCanvas.currentIndex;
            resources.setLanguage(currentIndex);
        } else
        if (!useDefaultLocale)
            resources.setLanguage(0);
        canvas.splashProgress += 6;
        // instantiate controller
        try
        {
            controller = new WorldCanvas(resources, this);
            controller.setLocale(currentIndex);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        canvas.splashProgress += 6;

        // parse saved flags
        if (!savedClockType.equals(""))
        {
            if (Integer.parseInt(savedClockType) == 1)
                resources.twelveHourClock = true;
            else
                resources.twelveHourClock = false;
        } else
            resources.twelveHourClock = false;

        // parse dst overrides
        if (!savedDstOverrides.equals(""))
        {
            // Walks index,value; pairs: for 0,0;2,1; the first pass has comma 1 and end 3, giving
            // setFlag(0, 0), the next has comma 5 and end 7, giving setFlag(2, 1), and then no
            // semicolon remains. It also stops when the next comma lies past the next semicolon.
            int end = savedDstOverrides.indexOf(';');
            int comma;
            for (int start = 0; end != -1 && (comma = savedDstOverrides.indexOf(',', start)) <= end; start = end + 1, end = savedDstOverrides.indexOf(';', start))
            {
                int index = Integer.parseInt(savedDstOverrides.substring(start, comma));
                int value = Integer.parseInt(savedDstOverrides.substring(comma + 1, end));
                controller.database.setFlag(index, value);
            }
        }
        canvas.splashProgress += 6;

        // parse city states
        if (!savedCityStates.equals(""))
        {
            int end = savedCityStates.indexOf(';');
            int comma;
            for (int start = 0; end != -1 && (comma = savedCityStates.indexOf(',', start)) <= end; start = end + 1, end = savedCityStates.indexOf(';', start))
            {
                int index = Integer.parseInt(savedCityStates.substring(start, comma));
                int value = Integer.parseInt(savedCityStates.substring(comma + 1, end));
                ClockModel clockmodel = controller.database;
                // Indices beyond the current sortedEntries are skipped, and values other than 0 or
                // 1 leave the entry unchanged.
                if (index < clockmodel.sortedEntries.size())
                {
                    ScheduledEntry scheduledentry = (ScheduledEntry)clockmodel.sortedEntries.elementAt(index);
                    if (value == 1)
                    {
                        scheduledentry.always = true;
                        scheduledentry.disabled = false;
                    }
                    if (value == 0)
                    {
                        scheduledentry.always = false;
                        scheduledentry.disabled = true;
                    }
                }
            }
        }
        canvas.splashProgress += 6;

        // retrieve the saved state
        if (!savedView.equals(" "))
        {
            controller.database.stateKey = savedView;
            controller.restoreState();
        }
        try
        {
            Thread.sleep(1000L);
        }
        catch (Exception exception)
        {
        }
        canvas.splashProgress = Dimens.progressMax;

        if (!finishedLoading)
            showController();
    }

    public final void showController()
    {
        // controller stays null if building WorldCanvas threw an IOException, and the splash then
        // stays shown; otherwise the animator is stopped and its references dropped so it can be
        // collected.
        if (controller != null)
        {
            display.setCurrent(controller);
            canvas.animator.stop();
            canvas.animator = null;
            canvas.animThread = null;
            System.gc();
        }
    }

    /**
     * Reads record 1 through the recordStore field and returns its text, or null if the read
     * throws.
     */
    public final String readSavedLocale()
    {
        String locale = null;
        try
        {
            locale = new String(recordStore.getRecord(1));
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        
        return locale;
    }
}
