/*
 * Draws a turnable textured globe with the micro3d API and layers clock times, menus and option
 * screens over it, with the screen chosen by the integer mode field. showNotify schedules a
 * RefreshTask every 50 ms and hideNotify cancels it; update polls held keys to turn or zoom the
 * globe and requests a paint, and paint rebuilds the globe transform from latitude and longitude,
 * renders the figures, then draws the text for the current mode. The key handlers and
 * commandAction move between modes, and prevMode remembers the screen the menus were opened from.
 * updateZone and updateTextures recolour a copy of the globe textures for the time zone band in
 * view. findClosestCity and centerOnCity keep the city marker and cityIndex in step with the
 * cursor position.
 */
package com.sonyericsson.wc3d;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All screens share one set of mutable fields that update, paint, the key handlers and
 * handleCommand read and write; none of these methods is synchronized.
 */
public final class WorldCanvas extends GameCanvas implements CommandListener {
	/**
	 * Counts paint calls; paint requests System.gc() whenever the count is a multiple of 100,
	 * starting with the first paint.
	 */
	private int frameCounter = 0;
	/**
	 * Model built in the constructor from the text resources; it supplies the sorted city list,
	 * the zone bands through entryAt, time formatting and the saved view key.
	 */
	public ClockModel database;
	/**
	 * Replaced by reloadData after a language change, so later getPageString calls use the new
	 * language.
	 */
	private TextResources resources;
	/**
	 * Owner object consulted for the locale, the locale list, the setup flags and the app
	 * properties, and asked to terminate or exit the application.
	 */
	private WorldClock3D clock;
	// MicroEmulator's timer thread can miss a task scheduled just as the timer starts, and then
	// never ticks, so the first timer is made with the canvas, well before it is shown.
	private Timer timer = new Timer();
	/**
	 * Created in showNotify, then cancelled and cleared in hideNotify, so hideNotify expects
	 * showNotify to have run first.
	 */
	private TimerTask timerTask;
	/**
	 * Key state from the previous update; the same state in two calls in a row means a key is
	 * being held.
	 */
	private int keyPrev = 0;
	// The speed increases the longer the key is held down
	private int keyDelay = 1;
	/**
	 * Holds the getKeyStates bitmask in update and a raw key code in the key handlers; most
	 * handlers reset it to 0 before returning.
	 */
	private int keyMain = 0;
	// Globe rotation around the X axis
	private int latitude;
	// Globe rotation around the Y axis
	private int longitude;
	// Display variables
	private int bgColor = 0x333377;
	/**
	 * Screen size is read once in the constructor and not read again.
	 */
	private int screenWidth;
	private int screenHeight;
	private int lineHeight;  // Font can be different height on different phones
	private int lineGap;  // Initial gap between screen bottom and last line
	private int middle;  // The middle of the screen
	// Vertical offset of the crosshair from the screen center
	private int drawY;
	/**
	 * Scratch line endpoints for the crosshair in paint; updateTextures reuses x0 and x1 as the
	 * band's first and last texture column, so neither may carry a value between calls.
	 */
	private int x0;
	private int y0;
	private int x1;
	private int y1;
	private int highlightColor = 0xFFFF00;  // Yellow. Used when DST is in effect.
	private int selectColor = 0xFFFFFF;  // White. Most of the text are in this color.
	// Orange. Used for warnings in the standby view.
	private int warnColor = 0xFFB44C;
	// Black. Used to draw the shadow behind the time and city texts.
	private int blackColor = 0x000000;
	private int lineColorDark = 0x1E1E1E;  // Dark gray
	private int lineColorLight = 0xDBDBDB;  // Light gray
	private int dimColor = 0x323232;  // Dark gray

	/**
	 * handleCommand compares commands by identity, and reloadData replaces them with new objects,
	 * so only the objects in these fields ever match.
	 */
	private Command backCommand;
	private Command selectCommand;
	private Command nextCommand;
	private Command okCommand;
	private Command yesCommand;
	private Command noCommand;
	private Command cancelCommand;
	private Command nullCommand;
	private Command exitCommand;
	// Used for command as well as mode handling
	private int mode;
	/**
	 * Screen the main menu was opened from, or 4 after leaving it. It decides where back returns,
	 * whether the DST options act on a zone (1) or a city (2, 3), and which background paint
	 * slides out.
	 */
	private int prevMode;
	/**
	 * City shown in the header; only paintTimeAndCity sets it, and updateZone, the sub menu and
	 * the DST options read it, so a city header must have been painted before those run.
	 */
	private ScheduledEntry currentEntry;
	/**
	 * Position in cityList of the selected city; the key handlers wrap it at both ends and
	 * findClosestCity overwrites it when the nearest city changes.
	 */
	private int cityIndex;
	private int menuIndex;
	private int subMenuIndex;
	/**
	 * Zone whose DST options are shown; paintSubMenu sets it to the band zone, and the mode 8 key
	 * handlers move it to the fallback or the fallback's fallback.
	 */
	private TimeMap currentZone;
	/**
	 * Selected row of the DST options. For a zone it runs 0 to 8, three rows per zone in the chain
	 * (0-2 band zone, 3-5 fallback, 6-8 its fallback), and the index modulo 3 picks auto, on or
	 * off; for a city it runs 0 to 2.
	 */
	private int optionsIndex;
	/**
	 * Highlighted row on the clock type screen: 0 is the first row, which setClockMode maps to the
	 * twelve-hour clock, 1 the second.
	 */
	private int selectedOption;

	/**
	 * Public variable used to store current index.
	 */
	public static int currentIndex;

	// Set when the zone shown in the DST options has to be reloaded
	private boolean needsRepaint;
	/**
	 * Size of cityList, refreshed in the constructor and in reloadData; used to wrap cityIndex and
	 * to bound the letter search.
	 */
	private int cityCount;
	private int mainMenuCount;
	/**
	 * Bounds the sub menu navigation; set once in the constructor.
	 */
	private int subMenuCount;
	// Data
	private Vector cityList;
	/**
	 * Main menu labels; their order matches the indices tested in activateMainItem.
	 */
	private Vector menu;
	/**
	 * Sub menu labels; their order matches activateSubItem, and row 1 is the DST options entry
	 * that can be drawn disabled.
	 */
	private Vector subMenu;
	/**
	 * Fonts come from Dimens: small for unselected rows, large for the selected row, italic for
	 * disabled rows and medium for the globe texts.
	 */
	private Font menuFont;
	private Font selectedFont;
	private Font defaultFont;
	private Font disabledFont;
	/**
	 * Public flag that reloadData clears when a reload finishes.
	 */
	public boolean busy = false;
	// First letters used when jumping through the city list with the number keys
	private char[] letterList = new char[] {'A','B','C','D','E','F','G','H','I','J',
			'K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',};
	/**
	 * Index into letterList of the last letter jumped to, or -1 when none; reset to -1 whenever
	 * the city list opens.
	 */
	private int currentLetter = -1;
	/**
	 * Counts paints after a menu opens; the menu text is drawn only once it equals speedFactor, so
	 * the text appears after the background has slid in.
	 */
	private int skipFrame = 0;
	// Frames used for the menu background animations
	private int speedFactor;
	/**
	 * Set by the select command; the next update rebuilds the textures, the zone band and the
	 * closest city, then clears it.
	 */
	private boolean repaint = false;
	/**
	 * True until the first update, which then builds the band highlight in standby or the plain
	 * textures in any other starting mode.
	 */
	private boolean firstScreen = true;
	/**
	 * Help page number, kept between 1 and 4 by the key handlers.
	 */
	private int helpPage;
	/**
	 * First visible line of the restore text; the key handlers keep it below textLength minus
	 * visibleLines.
	 */
	private int textScroll;
	/**
	 * First visible line of the help page, bounded by listLength from the last paint.
	 */
	private int listScroll;
	/**
	 * Line counts stored by the last paint of the help and restore screens, so the key handlers
	 * can bound the scrolling.
	 */
	private int listLength;
	private int textLength;
	/**
	 * Radio button images; onImg, offImg and autoImg are reassigned on each paint to one of the
	 * empty or filled circles.
	 */
	private Image normalImg;
	private Image selectedImg;
	private Image onImg;
	private Image offImg;
	private Image autoImg;
	// 3D elements
	private AffineTrans cam;
	/**
	 * Layout of the two globe halves and the city figures; paint resets its transform and scale on
	 * every frame from latitude, longitude and zoom.
	 */
	private FigureLayout globeLayout;
	/**
	 * Layout of the menu backgrounds, given a fixed transform in the constructor so the
	 * backgrounds do not turn with the globe.
	 */
	private FigureLayout guiLayout;
	private Effect3D effect;
	private Graphics3D g3d = new Graphics3D();
	/**
	 * Scales the latitude step near the ±750 limit; see update.
	 */
	private float smoothFactor;
	private Figure westGlobe;
	private Figure eastGlobe;
	private Figure cities;
	private Figure cityMarker;
	private Figure optionsBg;
	private Figure cityListBg;
	/**
	 * Animations of the city marker and of the two backgrounds sliding in and out, played by the
	 * frame counters below.
	 */
	private ActionTable markerAction;
	private ActionTable optionsBgIn;
	private ActionTable optionsBgOut;
	private ActionTable cityListBgIn;
	private ActionTable cityListBgOut;
	/**
	 * Frame positions passed to setPosture; paint advances them, and the command handlers reset
	 * the background ones to 0 when a screen changes.
	 */
	private int markerFrame = 0;
	private int optionsFrame = 0;
	private int cityListFrame = 0;
	/**
	 * Transforms reused on every paint so none is allocated per frame; rotX ends up holding the
	 * complete globe transform.
	 */
	private AffineTrans rotX = new AffineTrans();
	private AffineTrans rotY = new AffineTrans();
	private AffineTrans rotZ = new AffineTrans();
	/**
	 * Used only in the constructor to build guiLayout's fixed transform.
	 */
	private AffineTrans tran = new AffineTrans();
	private AffineTrans tran1 = new AffineTrans();
	private AffineTrans tran2 = new AffineTrans();
	/**
	 * Unmodified globe textures as read from the resources, bitmap header included.
	 */
	private byte[][] dataBackup = new byte[2][66616];
	/**
	 * Working copies that updateTextures recolours and hands to the globe figures as new textures.
	 */
	private byte[][] data = new byte[2][66616];
	/**
	 * Per-pixel region values laid out like the textures; updateTextures compares them with the
	 * values stored for the band in bandRegions.
	 */
	private byte[][] zoneMasks = new byte[2][66616];
	private int index;  // Index into the texture data
	/**
	 * Row scan state in updateTextures: newline asks for a border pixel left of the next
	 * highlighted run, border asks for one just after the current run.
	 */
	private boolean newline;
	private boolean border;
	/**
	 * update keeps zoom between these bounds, moving in steps of 50.
	 */
	private static final int maxZoom = Dimens.maxZoom;
	private static final int minZoom = Dimens.minZoom;

	// Globe rotation ranges of the time zone bands
	private static int[][] bandAngles = new int[][] { { 3925, 4096 }, { 3755, 3925 },
			{ 3584, 3755 }, { 3413, 3584 }, { 3243, 3413 }, { 3072, 3243 },
			{ 2942, 3072 }, { 2860, 2942 }, { 2731, 2860 }, { 2560, 2731 },
			{ 2389, 2560 }, { 2219, 2389 }, { 2048, 2219 }, { 1877, 2048 },
			{ 1707, 1877 }, { 1577, 1707 }, { 1495, 1577 }, { 1365, 1495 },
			{ 1235, 1365 }, { 1153, 1235 }, { 1024, 1153 }, { 853, 1024 },
			{ 683, 853 }, { 553, 683 }, { 471, 553 }, { 341, 471 },
			{ 171, 341 }, { 0, 171 }, };

	// Per zone band: first and last texture column, then the mask values of its regions
	private static int[][] bandRegions = new int[][] {
			{ 0, 255, 54, -1, -1, -1, -1 }, { 5, 34, 40, -1, -1, -1, -1 },
			{ 3, 39, 30, 9, -1, -1, -1 }, { 29, 49, 56, 25, -1, -1, -1 },
			{ 32, 59, 53, 13, -1, -1, -1 }, { 50, 70, 35, 27, -1, -1, -1 },
			{ 65, 83, 58, 0, -1, -1, -1 }, { 76, 85, 60, -1, -1, -1, -1 },
			{ 74, 94, 11, 28, 2, 59, -1 }, { 75, 118, 16, 6, 31, -1, -1 },
			{ 100, 113, 50, -1, -1, -1, -1 }, { 106, 124, 48, -1, -1, -1, -1 },
			{ 109, 134, 46, 32, -1, -1, -1 }, { 119, 153, 43, 7, -1, -1, -1 },
			{ 135, 160, 41, 34, 44, 5, -1 }, { 147, 178, 38, -1, -1, -1, 8 },
			{ 159, 178, 42, -1, -1, -1, 14 }, { 156, 180, 36, -1, -1, -1, 57 },
			{ 160, 189, 33, 37, -1, -1, 10 }, { 176, 199, 29, -1, -1, -1, 45 },
			{ 172, 198, 15, 39, -1, -1, 12 }, { 181, 217, 47, -1, -1, -1, 17 },
			{ 181, 223, 55, -1, 23, -1, 3 }, { 200, 231, 4, -1, -1, -1, 18 },
			{ 218, 228, 24, 22, -1, -1, -1 }, { 215, 241, 20, -1, 19, -1, 49 },
			{ 224, 250, 52, -1, -1, -1, 21 },
			{ 0, 255, 26, -1, 51, -1, 1 },
	};

	// Palette indices used for a highlighted zone without DST
	private static byte[] standardColors = new byte[] { -8, 1, 2, 5, -2, 1, 1, 1, 11, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -118, 22, 1, 28, 1, 49, 1, 23, 1,
			-100, 49, -100, 23, -118, 23, -100, -100, -100, -118, -118, -98,
			-100, -100, 49, 22, 1, 49, 22, 22, -84, 49, -100, -100, -100, 49,
			-98, 22, -98, 22, -98, 22, 49, 49, -100, -100, -100, 49, 49, -98,
			22, 49, -118, 4, 49, -100, -100, -100, -100, 22, -100, 22, 49, 49,
			-98, -98, 22, 49, -98, 22, -98, 49, 22, 49, -100, -100, 49, -98, 22,
			49, 22, 1, 49, -100, -100, -100, -100, 22, 49, 49, 49, 22, 22, 49,
			-98, 49, 22, 49, 18, 18, 49, 49, -100, -100, -118, 22, 49, -98, 18,
			22, 22, 18, 22, 18, 18, 49, -98, 18, 22, 19, 49, -100, -98, 22, 49,
			-98, 49, 22, 100, 1, -100, -100, -98, 49, 49, 22, -98, 28, 18, -108,
			49, 49, 49, -100, 24, -98, 49, 49, 49, -98, 5, 1, 1, 1, 1, 1, 1, 11,
			-71, -109, 1, -74, 24, -77, 1, -61, 1, -74, -51, -44, -71, -47, -71,
			-47, -44, -74, -25, -71, -47, -33, -47, -24, -32, -17, -47, -29, -32,
			-17, -28, -32, 1, -44, -47, -37, -24, -29, -22, -22, -22, -32, 1, 1,
			-17, -23, 1, 1, 1, -24, 1, -37, -32, -17, 1, 1, 1, 1, -14, -24, 1,
			1, 1, -22, -17, 1, 1, -7, -32, 1, -32, -71, 1, 1, 1, 1, 1, 1, };

	// Palette indices used for a highlighted zone with DST in effect
	private static byte[] dstColors = new byte[] { 2, 2, 2, 2, -32, -1, -1, -1,
			-32, -1, -1, -1, -1, -1, -1, -1, -1, -22, -22, -22, -22, -22, -22,
			-22, -22, -22, -22, -33, -22, -33, -33, -33, -33, -22, -22, -33,
			-33, -33, -22, -22, -33, -33, -33, -33, -33, -22, -33, -32, -32,
			-22, -33, -33, -33, -33, -32, -33, -32, -33, -32, -33, -33, -33,
			-32, -33, -33, -33, -33, -33, -33, -32, -33, -22, -22, -32, -33,
			-33, -33, -33, -32, -22, -32, -32, -33, -33, -33, -32, -33, -33,
			-32, -33, -33, -32, -32, -33, -33, -33, -33, -32, -33, -32, -22,
			-33, -33, -33, -33, -33, -32, -32, -33, -33, -32, -32, -33, -33,
			-33, -33, -33, -32, -33, -32, -33, -33, -33, -22, -32, -33, -33,
			-32, -32, -32, -32, -32, -32, -32, -33, -33, -32, -33, -32, -33,
			-33, -33, -32, -33, -22, -33, -33, -32, -22, -33, -22, -33, -33,
			-33, -32, -33, -32, -32, -32, -33, -33, -33, -33, -33, -33, -33, -33,
			-33, 2, -33, -1, -1, -1, -1, -1, -1, -33, 2, 2, -1, 2, -33, -32, -1,
			2, -32, 2, 2, 2, 2, 2, 2, 2, 2, 2, -33, 2, 2, 2, 2, 2, 2, 2, 2, 2,
			-32, 2, 2, -32, -32, 2, 2, -32, 2, 2, 2, 2, -33, -32, -1, -1, 2, 2,
			2, -1, 2, 2, 2, 2, 2, 2, -1, 2, -1, -1, 2, 2, 2, 2, -1, 2, 2, -1, 2,
			2, 2, -1, 2, 2, -1, 2, 2, -1, 2, -1, };

	// Palette indices used for the zone borders
	private static byte[] borderColors = new byte[] { 0, 11, 2, 72, -26, -71, 11, 5,
			3, 5, 5, -24, 5, 24, 24, 5, 11, 24, 49, 22, 0, 31, 23, 118, 49, 71,
			24, 39, 24, 39, 38, 39, 39, 0, 39, 31, 38, 39, 39, 0, 38, 39, 39,
			37, 27, 5, 31, 35, 51, -118, 51, 38, 39, 39, 35, 38, 35, 39, 35, 38,
			51, 87, 35, 31, 38, 37, 36, 31, 53, 51, 36, 39, -78, 51, 36, 31, 53,
			39, 35, 39, 35, 51, 36, 37, 39, 35, 51, 39, 65, 39, 94, 116, 35, 36,
			39, 51, 38, 65, 77, 75, 24, 51, 52, 37, 79, 39, 63, 65, 64, 52, 75,
			93, 76, 39, 64, 76, 53, 82, -91, 103, 64, 39, 53, 39, 75, 76, 123,
			73, 103, 102, 101, 103, 124, 112, 105, 39, -113, 89, -93, 76, 79,
			77, 102, 121, 39, 104, -101, -87, 24, 77, 39, 79, 94, 104, -107, 39,
			91, -110, 118, 104, 104, 76, 39, -88, 123, 123, 34, -101, 39, 72, 5,
			5, 11, 11, 5, 5, -79, -78, 33, 5, -72, -76, -54, -17, 0, -109, -72,
			-72, -72, -78, -70, -70, -69, -70, -72, -56, -72, -63, -64, -68,
			-49, -59, -60, -62, -63, -58, -53, -72, -41, -51, -72, -62, -40,
			-70, -46, -45, -45, -42, -35, -17, 5, -43, -45, -31, -17, -38, -49,
			-44, -21, -34, -67, 5, -28, -31, -29, -30, -49, -27, -16, -24, -20,
			-8, -5, -11, -30, -21, -18, -15, -78, -6, -11, -9, -17, -12, 11, };

	/**
	 * Texture byte read as an unsigned value, used as the index into the palette tables.
	 */
	private int pixel;
	/**
	 * FigureLayout scale of the globe, changed by 50 per update while a zoom key is held.
	 */
	private int zoom;
	private int zoneIndex;  // Index of the time zone band in view
	/**
	 * Scratch for findClosestCity; reset to 10000 at the start of each search.
	 */
	private int lowestDistance;
	/**
	 * Index in cityList of the city nearest the cursor; it keeps its previous value when no city
	 * is nearer than 10000.
	 */
	private int closestIndex;
	/**
	 * closestIndex before the latest search, compared to see whether the marker animation must
	 * restart.
	 */
	private int oldClosestIndex;
	private int distanceToCity;
	private int deltaX;
	private int deltaY;
	// Position on the globe that the crosshair points at
	private int cursorX;
	/**
	 * Follows latitude as 1024 - latitude while the globe turns, and moves by keyDelay on its own
	 * while the crosshair moves instead.
	 */
	private int cursorY;
	private int half;  // Western or eastern half of the Earth
	/**
	 * Time shown in the city header; either the same object as cityTime or a new Date that
	 * includes a DST shift.
	 */
	private Date currentDate;
	private Date cityTime;
	private Date zoneTime;
	/**
	 * True when the header time includes a DST shift, which draws it in highlightColor.
	 */
	private boolean dst;
	/**
	 * True until the standby view has drawn its single DST line.
	 */
	private boolean dstPending;
	/**
	 * Zone band in view, fetched with database.entryAt(zoneIndex) by paint and updateTextures.
	 */
	private TimeMap bandZone;
	/**
	 * Walks bandZone and its fallback chain in the standby view.
	 */
	private TimeMap chainZone;
	private String cityLabel;
	private String timeText;
	/**
	 * Set to one hour (3600000 ms) whenever a DST line is drawn.
	 */
	private int dstOffset;
	/**
	 * Number of time lines drawn so far in standby; each new line goes lineGap higher.
	 */
	private int lineCount;
	/**
	 * Copy of bandZone.offset; a zero value stops bandZone's own DST line after the chain walk.
	 */
	private int zoneType;
	private long time;
	/**
	 * Number of visible text lines.
	 */
	private int visibleLines = Dimens.helpLines;
	/**
	 * Set true by the first showNotify and never cleared in this class.
	 */
	public boolean started = false;

	/**
	 * Loads all texts, images, textures and 3D figures up front. Any throwable from the body is
	 * rethrown unchanged through rethrow, while failures loading the 3D figures are only printed.
	 */
	public WorldCanvas(TextResources resources, WorldClock3D clock) throws IOException {
		// false keeps the normal key events, so keyPressed, keyRepeated and keyReleased run
		// alongside the getKeyStates polling in update.
		super(false);
		try {
			database = new ClockModel(resources);
			this.clock = clock;
			this.resources = resources;
			// Initialize time related objects
			currentDate = new Date();
			cityTime = new Date();
			zoneTime = new Date();
			// Initialize display variables
			screenWidth = getWidth();
			screenHeight = getHeight();
			// Horizontal center used for the crosshair.
			middle = screenWidth / 2;
			helpPage = 1;
			textScroll = 0;
			listLength = 0;
			// Starts in standby, the zone band view.
			mode = 1;
			cityCount = 0;
			mainMenuCount = 0;
			subMenuCount = 0;
			cityIndex = 0;
			needsRepaint = true;
			// Menu text waits 7 paints, and each background animation advances one seventh of its
			// frames per paint.
			speedFactor = 7;
			// Shares the database's Vector rather than holding its own list; cityCount stays 0
			// when it is null.
			cityList = database.sortedEntries;
			if (cityList != null) {
				cityCount = cityList.size();
			}
			normalImg = Image.createImage("/img/circle.png");
			selectedImg = Image.createImage("/img/filledCircle.png");
			// Menu
			menu = new Vector();
			// Five items; activateMainItem treats indices 0 to 4 as save view, restore view, sub
			// menu, help and exit.
			menu.addElement(resources.getPageString(217));
			menu.addElement(resources.getPageString(220));
			menu.addElement(resources.getPageString(203));
			menu.addElement(resources.getPageString(231));
			menu.addElement(resources.getPageString(62));
			mainMenuCount = menu.size();
			// Sub menu
			subMenu = new Vector();
			// Four items; activateSubItem maps 0 to 3 onto the clock type, DST options, restore
			// text and language screens.
			subMenu.addElement(resources.getPageString(218));
			subMenu.addElement(resources.getPageString(216));
			subMenu.addElement(resources.getPageString(232));
			subMenu.addElement(resources.getPageString(94));
			subMenuCount = subMenu.size();
			// Set variables related to fonts and line spacing
			lineHeight = Font.getDefaultFont().getHeight();
			// Step between the bottom-right text lines; with a 16-pixel font the lines are 13
			// pixels apart.
			lineGap = lineHeight - 3;
			defaultFont = Dimens.fontMedium;
			menuFont = Dimens.fontSmall;
			selectedFont = Dimens.fontLarge;
			disabledFont = Dimens.fontItalic;

			selectCommand = new Command(resources.getPageString(205), Command.SCREEN, 1);
			backCommand = new Command(resources.getPageString(26), Command.BACK, 1);
			nextCommand = new Command(resources.getPageString(221), Command.SCREEN, 2);
			okCommand = new Command(resources.getPageString(222), Command.SCREEN, 1);
			yesCommand = new Command(resources.getPageString(234), Command.SCREEN, 1);
			noCommand = new Command(resources.getPageString(235), Command.BACK, 1);
			cancelCommand = new Command(resources.getPageString(223), Command.CANCEL, 2);
			// Command with a blank label that takes ok's place while the help pages are shown.
			nullCommand = new Command(" ", Command.SCREEN, 1);
			exitCommand = new Command(resources.getPageString(62), Command.BACK, 1);
			// During setup the user can also confirm or cancel; cancel calls exitApp.
			if (clock.needsSetup) {
				addCommand(okCommand);
				addCommand(cancelCommand);
			}
			addCommand(selectCommand);
			addCommand(nextCommand);
			addCommand(exitCommand);
			setCommandListener(this);
			// Load the globe textures and the time zone masks
			InputStream stream;
			DataInputStream in;
			// Each stream fills a fixed 66616-byte buffer with readFully, which throws if the
			// resource is shorter; System.gc is requested after each load.
			stream = getClass().getResourceAsStream("/texture/hsphere_west.bmp");
			in = new DataInputStream(stream);
			in.readFully(dataBackup[0]);
			in.close();
			System.gc();
			stream = getClass().getResourceAsStream("/texture/hsphere_east.bmp");
			in = new DataInputStream(stream);
			in.readFully(dataBackup[1]);
			in.close();
			System.gc();
			stream = getClass().getResourceAsStream("/texture/hsphere_west_tz_mask.bmp");
			in = new DataInputStream(stream);
			in.readFully(zoneMasks[0]);
			in.close();
			System.gc();
			stream = getClass().getResourceAsStream("/texture/hsphere_east_tz_mask.bmp");
			in = new DataInputStream(stream);
			in.readFully(zoneMasks[1]);
			in.close();
			System.gc();
			// Load 3D data
			try {
				// A failure here is printed and construction goes on, leaving the figures and
				// tables not yet loaded as null.
				westGlobe = new Figure("/3d/hsphere_west.mbac");
				eastGlobe = new Figure("/3d/hsphere_east.mbac");
				cities = new Figure("/3d/cities.mbac");
				System.gc();
				cityMarker = new Figure("/3d/current_city_marker.mbac");
				markerAction = new ActionTable("/3d/current_city_marker.mtra");
				optionsBg = new Figure("/3d/gui_options_bg.mbac");
				optionsBgIn = new ActionTable("/3d/gui_options_bg_in.mtra");
				optionsBgOut = new ActionTable("/3d/gui_options_bg_out.mtra");
				cityListBg = new Figure("/3d/gui_city_list_bg.mbac");
				cityListBgIn = new ActionTable("/3d/gui_city_list_bg_in.mtra");
				cityListBgOut = new ActionTable("/3d/gui_city_list_bg_out.mtra");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Create light
			Light light = new Light(new Vector3D(2, 3, 7), 0xccc, 0x333);
			effect = new Effect3D(light, 0, true, null);
			// Configure the camera
			cam = new AffineTrans();
			// Camera at z 2048 looking toward -z with y up; micro3d angles use 4096 for a full
			// turn, so longitude wraps at 4096.
			cam.lookAt(new Vector3D(0, 0, 2048), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
			// Put figure in center of screen
			int x = screenWidth >> 1;
			int y = screenHeight >> 1;
			// Starts half a turn round, with cursorX at the matching globe position; latitude
			// starts at 0, so cursorY becomes 1024.
			longitude = 2048;
			cursorX = 2048;
			cursorY = 1024 - latitude;
			// Set zoom
			zoom = Dimens.initialZoom;
			globeLayout = new FigureLayout();
			globeLayout.setCenter(x, y);
			globeLayout.setScale(zoom, zoom);
			guiLayout = new FigureLayout();
			guiLayout.setCenter(x, y);
			guiLayout.setScale(zoom, zoom);
			// Zero rotations leave tran equal to cam after the two products, giving the menu
			// backgrounds a fixed view.
			tran.setRotationX(0);
			tran1.setRotationY(0);
			tran2.mul(tran, tran1);
			tran.mul(cam, tran2);
			guiLayout.setAffineTrans(tran);
			// Replaces the zoom scale set above with the options scale.
			guiLayout.setScale(Dimens.optionsScale[0], Dimens.optionsScale[1]);
			// With the default locale, texts are reloaded and the flag cleared before an early
			// return; reloadData ends by setting currentIndex from the clock, so the skipped
			// assignment below is still done.
			if (clock.useDefaultLocale) {
				// Reload the texts for the default language
				this.resources.loadPageText(currentIndex);
				database.reloadAll(this.resources);
				reloadData(this.resources);
				clock.useDefaultLocale = false;
				return;
			}
			currentIndex = clock.getCurrentIndex();
		} catch (Throwable t) {
			// Throwing the result of rethrow lets the original throwable, checked or not, leave
			// the constructor unchanged.
			throw rethrow(t);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// GameCanvas methods
	// //////////////////////////////////////////////////////////////////////////
	public final void update() {
		// Polled key bits replace the previous state, which is kept in keyPrev for the held-key
		// test.
		keyPrev = keyMain;
		keyMain = getKeyStates();
		// The speed increases the longer the key is held down
		if (keyMain == keyPrev) {
			// Holding the same keys adds 5 per call, and any change restarts at 5. The cap to 35
			// is applied only after the movement below, so a long hold moves by 40 on every call.
			keyDelay += 5;
		} else {
			keyDelay = 5;
		}
		// Zooming in and out
		if (mode != 2) {
			// The equality tests change zoom only when that game key is the only one down; the
			// city list (mode 2) ignores zoom.
			if (keyMain == GameCanvas.GAME_C_PRESSED) {
				if (zoom < maxZoom) {
					zoom += 50;
				}
			} else if (keyMain == GameCanvas.GAME_D_PRESSED && zoom > minZoom) {
				zoom -= 50;
			}
		}
		// Globe scrolling
		if (mode == 1 || mode == 3) {
			if ((keyMain & GameCanvas.UP_PRESSED) != 0) {
				// Moving up: while the crosshair sits below center (drawY > 0) it moves back 3
				// pixels per call and only cursorY changes; once it is centered the globe turns
				// instead.
				if (latitude < 750) {
					if (drawY > 0) {
						drawY -= 3;
						cursorY -= keyDelay;
					} else {
						// smoothFactor slows the turn near the 750 limit: at latitude 650 it is
						// 100/250 = 0.4, so a keyDelay of 10 adds 4; at 500 or below it is capped
						// at 1.
						smoothFactor = (750 - latitude) / 250.0f;
						if (smoothFactor > 1.0f) {
							smoothFactor = 1.0f;
						}
						latitude = (int) (latitude + keyDelay * smoothFactor);
						cursorY = 1024 - latitude;
					}
				} else if (drawY > -45) {
					// At the limit the globe stops and the crosshair moves up instead, as far as
					// drawY -45, still moving cursorY.
					drawY -= 3;
					cursorY -= keyDelay;
				}
				// Only the pointer mode follows the nearest city while moving.
				if (mode == 3) {
					findClosestCity(cursorX, cursorY);
				}
			}
			if ((keyMain & GameCanvas.DOWN_PRESSED) != 0) {
				if (latitude > -750) {
					if (drawY < 0) {
						drawY += 3;
						cursorY += keyDelay;
					} else {
						// Mirror of the upward case: at latitude -650 the factor is (-650 + 750) /
						// 250 = 0.4.
						smoothFactor = (latitude - -750) / 250.0f;
						if (smoothFactor > 1.0f) {
							smoothFactor = 1.0f;
						}
						latitude = (int) (latitude - keyDelay * smoothFactor);
						cursorY = 1024 - latitude;
					}
				} else if (drawY < 55) {
					// At the lower limit the crosshair moves down, as far as drawY 55.
					drawY += 3;
					cursorY += keyDelay;
				}
				if (mode == 3) {
					findClosestCity(cursorX, cursorY);
				}
			}
			if ((keyMain & GameCanvas.LEFT_PRESSED) != 0) {
				// Longitude wraps at 4096 and cursorX mirrors it: longitude 4090 plus a step of 10
				// becomes 4, giving cursorX 4092.
				longitude += keyDelay;
				if (longitude > 4096)
					longitude -= 4096;
				cursorX = 4096 - longitude;
				if (cursorX < 0)
					cursorX += 4096;
				// Standby follows the zone band under the view; the pointer mode follows the
				// nearest city.
				if (mode == 1) {
					updateZone();
				} else if (mode == 3) {
					findClosestCity(cursorX, cursorY);
				}
			}
			if ((keyMain & GameCanvas.RIGHT_PRESSED) != 0) {
				// Turning right lowers longitude with the same wrap; at longitude 0 cursorX is
				// 4096.
				longitude -= keyDelay;
				if (longitude < 0)
					longitude += 4096;
				cursorX = 4096 - longitude;
				if (cursorX > 4096)
					cursorX -= 4096;
				if (mode == 1) {
					updateZone();
				} else if (mode == 3) {
					findClosestCity(cursorX, cursorY);
				}
			}
		}
		if (keyDelay > 35) {
			keyDelay = 35;
		}
		// After the select command: rebuild the textures for the new mode, pick the band (in
		// standby, the zone holding currentEntry), then move the marker and set cityIndex to the
		// nearest city.
		if (repaint) {
			updateTextures();
			updateZone();
			findClosestCity(cursorX, cursorY);
			cityIndex = closestIndex;
			repaint = false;
		}
		// Runs once, on the first update after construction.
		if (firstScreen) {
			if (mode == 1) {
				updateZone();
			} else {
				updateTextures();
			}
			firstScreen = false;
		}
		// Only requests a paint; drawing happens later in paint.
		repaint();
	}

	/**
	 * Important for localization changes.
	 * 
	 * @param resources
	 *            Reference to TextResources instance.
	 */
	private void reloadData(TextResources resources) {
		// Called after the database has reloaded its texts, so cityList, the menus and the
		// commands are taken again in the new language.
		this.resources = resources;
		cityList = database.sortedEntries;
		// The number of cities may have changed after a localization change
		if (cityList != null) {
			cityCount = cityList.size();
		}
		// Sorting can move cities, so the nearest city is searched again for the current cursor.
		findClosestCity(cursorX, cursorY);
		// The Main menu items
		menu.removeAllElements();
		// Same order as in the constructor so activateMainItem keeps its indices.
		menu.addElement(resources.getPageString(217));
		menu.addElement(resources.getPageString(220));
		menu.addElement(resources.getPageString(203));
		menu.addElement(resources.getPageString(231));
		menu.addElement(resources.getPageString(62));
		// The sub menu items
		subMenu.removeAllElements();
		// Same order as in the constructor, with one further item after the language entry.
		subMenu.addElement(resources.getPageString(218));
		subMenu.addElement(resources.getPageString(216));
		subMenu.addElement(resources.getPageString(232));
		subMenu.addElement(resources.getPageString(94));
		subMenu.addElement(resources.getPageString(238));
		// Commands
		this.removeCommand(selectCommand);
		// Commands are removed before being recreated, because removeCommand matches the exact
		// object and the new labels would otherwise sit beside the old ones.
		this.removeCommand(backCommand);
		this.removeCommand(nextCommand);
		this.removeCommand(okCommand);
		this.removeCommand(yesCommand);
		this.removeCommand(noCommand);
		this.removeCommand(exitCommand);
		selectCommand = new Command(resources.getPageString(205), Command.SCREEN, 1);
		backCommand = new Command(resources.getPageString(26), Command.BACK, 1);
		nextCommand = new Command(resources.getPageString(221), Command.SCREEN, 1);
		okCommand = new Command(resources.getPageString(222), Command.SCREEN, 1);
		yesCommand = new Command(resources.getPageString(234), Command.SCREEN, 1);
		noCommand = new Command(resources.getPageString(235), Command.BACK, 1);
		exitCommand = new Command(resources.getPageString(62), Command.BACK, 1);
		// The setup commands are dropped and only select, next and exit are added; applyLocale
		// then calls back, which in the language screen swaps these for ok and back.
		this.removeCommand(cancelCommand);
		this.removeCommand(okCommand);
		this.addCommand(selectCommand);
		this.addCommand(nextCommand);
		this.addCommand(exitCommand);
		currentIndex = clock.getCurrentIndex();
		// Marks the reload as finished.
		busy = false;
	}

	/**
	 * Runs for every repaint: clears the screen, turns and draws the globe, plays the background
	 * and marker animations, then draws the text layer chosen by mode.
	 */
	public final void paint(Graphics g) {
		g.setColor(bgColor);
		g.setFont(defaultFont);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Globe transform = cam × (rotation about X by latitude × rotation about Y by longitude);
		// rotZ takes the product first because rotX is overwritten as the result.
		rotX.setRotationX(latitude);
		rotY.setRotationY(longitude);
		rotZ.mul(rotX, rotY);
		rotX.mul(cam, rotZ);
		globeLayout.setAffineTrans(rotX);
		globeLayout.setScale(zoom, zoom);
		// The in animation plays while a screen is open and the out animation after leaving it
		// (prevMode 4 or 2). Each paint adds numFrames / speedFactor, so with speedFactor 7 it
		// plays in about 7 paints, and advancing stops once the counter reaches 750000.
		if (mode == 4) { // Slide in the main menu background
			if (optionsFrame < 750000) {
				optionsFrame += optionsBgIn.getNumFrames(0) / speedFactor;
				optionsBg.setPosture(optionsBgIn, 0, optionsFrame);
			}
		} else if (mode == 2) { // Slide in the city list background
			if (cityListFrame < 750000) {
				cityListFrame += cityListBgIn.getNumFrames(0) / speedFactor;
				cityListBg.setPosture(cityListBgIn, 0, cityListFrame);
			}
		} else if (prevMode == 4) {
			if (optionsFrame < 750000) {
				optionsFrame += optionsBgOut.getNumFrames(0) / speedFactor;
				optionsBg.setPosture(optionsBgOut, 0, optionsFrame);
			}
		} else if (prevMode == 2 && cityListFrame < 750000) {
			cityListFrame += cityListBgOut.getNumFrames(0) / speedFactor;
			cityListBg.setPosture(cityListBgOut, 0, cityListFrame);
		}
		// Draw
		try {
			// Both globe halves share one layout and effect; flush sends them before the overlays
			// are rendered.
			g3d.bind(g);
			g3d.renderFigure(westGlobe, 0, 0, globeLayout, effect);
			g3d.renderFigure(eastGlobe, 0, 0, globeLayout, effect);
			g3d.flush();
			// City dots and the marker show in the city list and pointer modes, and in the main
			// menu opened from them.
			if (mode == 2 || mode == 3
					|| (mode == 4 && prevMode == 2)
					|| (mode == 4 && prevMode == 3)) {
				// findClosestCity sets markerFrame to 2*count<<16 when the nearest city changes;
				// it then grows by 6000 per paint until 40000 past that. For count 3 it starts at
				// 393216 and stops after 7 steps, at 435216.
				if (markerFrame < (2 * ((ScheduledEntry) cityList.elementAt(closestIndex)).count << 16) + 40000) {
					markerFrame += 6000;
					cityMarker.setPosture(markerAction, 0, markerFrame);
				}
				g3d.renderFigure(cities, 0, 0, globeLayout, effect);
				g3d.renderFigure(cityMarker, 0, 0, globeLayout, effect);
				g3d.flush();
			}
			// In modes 1 to 3 the city list background shows in mode 2 and, as long as prevMode is
			// 2, posed by its out animation; otherwise the options background shows in modes 4 to
			// 10 and, after leaving the main menu for mode 1 or 3, until optionsFrame passes
			// 750000.
			if (mode != 4 && mode != 5 && mode != 6 && mode != 7 && mode != 8 && mode != 9 && mode != 10
					&& (prevMode != 4 || mode == 2)) {
				if (mode != 2 && (prevMode != 2 || mode == 4)) {
					if (mode == 2 && prevMode == 4) {
						g3d.renderFigure(optionsBg, 0, 0, guiLayout, effect);
						g3d.renderFigure(cityListBg, 0, 0, guiLayout, effect);
					}
				} else {
					g3d.renderFigure(cityListBg, 0, 0, guiLayout, effect);
				}
			} else if (prevMode != 4 || optionsFrame <= 750000) {
				g3d.renderFigure(optionsBg, 0, 0, guiLayout, effect);
			}
			g3d.flush();
		} catch (Exception e) {
		} finally {
			// Render errors are swallowed by the empty catch, and release in finally always
			// unbinds the Graphics so the 2D text below can draw.
			g3d.release(g);
		}
		// Draw text
		if (mode == 1) { // Standby: show the times of the zone band in view
			// Standby text, bottom-right: first the band zone's standard time, then at most one
			// DST line one hour ahead, then the zone names stacked above them.
			dstOffset = 0;
			lineCount = 1;
			time = System.currentTimeMillis();
			bandZone = database.entryAt(zoneIndex);
			zoneTime.setTime(time);
			zoneType = bandZone.offset;
			dstPending = true;
			g.setColor(selectColor);
			// Every isDstAt call below uses this shifted time, that is, the clock time of bandZone.
			zoneTime.setTime(time + bandZone.standardOffset);
			g.drawString(database.formatTime(zoneTime, clock.currentLocale), screenWidth, screenHeight,
					Graphics.BOTTOM | Graphics.RIGHT);
			// Walks the fallback chain; the first zone in DST with DST enabled draws the DST line
			// using its own standardOffset, and dstPending stops any later zone from adding
			// another.
			chainZone = bandZone;
			while (chainZone != null) {
				if (chainZone.isDstAt(zoneTime) && chainZone.dstEnabled) {
					dstOffset = 3600000;
					if (dstPending) {
						g.setColor(highlightColor);
						zoneTime.setTime(time + chainZone.standardOffset + dstOffset);
						g.drawString(database.formatTime(zoneTime, clock.currentLocale), screenWidth,
								screenHeight - lineGap * lineCount, Graphics.BOTTOM | Graphics.RIGHT);
						lineCount++;
						dstPending = false;
					}
				}
				if (chainZone.fallback != null) {
					chainZone = chainZone.fallback;
				} else {
					chainZone = null;
				}
			}
			// If no line was drawn yet, bandZone itself may still add a DST line, but only when its
			// offset is non-zero.
			if (dstPending && zoneType != 0 && bandZone.isDstAt(zoneTime)) {
				dstOffset = 3600000;
				g.setColor(highlightColor);
				zoneTime.setTime(time + bandZone.standardOffset + dstOffset);
				g.drawString(database.formatTime(zoneTime, clock.currentLocale), screenWidth,
						screenHeight - lineGap * lineCount, Graphics.BOTTOM | Graphics.RIGHT);
				lineCount++;
			} else if ((bandZone.nameIndex == 15 || bandZone.nameIndex == 18) && dstPending) {
				dstOffset = 3600000;
				g.setColor(warnColor);
				zoneTime.setTime(time + bandZone.standardOffset + dstOffset);
				g.drawString(database.formatTime(zoneTime, clock.currentLocale), screenWidth,
						screenHeight - lineGap * lineCount, Graphics.BOTTOM | Graphics.RIGHT);
				lineCount++;
			}
			g.setColor(selectColor);
			// Names stack upward so the last one sits just above the time lines: with 2 names and
			// lineCount 2, name 0 is at the bottom minus 2*lineGap minus height and name 1 at the
			// bottom minus 2*lineGap.
			int height = defaultFont.getHeight();
			for (int i = 0; i < bandZone.names.length; i++) {
				g.drawString(bandZone.names[i], screenWidth, screenHeight
						- (lineGap * lineCount) + i * height - (height * (bandZone.names.length - 1)),
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		else if (mode == 2) { // City Select menu
			// City list: the header is drawn first, and the rows appear only after skipFrame has
			// counted up to speedFactor.
			paintTimeAndCity(g);
			if (skipFrame == speedFactor) {
				g.setFont(menuFont);
				int items = Dimens.cityListItems;
				int top = (screenWidth / 2) - Dimens.cityListTop;
				for (int y = 0; y < items - 1; y++) {
					// Window of items - 1 rows with the selected city in row items/2 - 1, wrapping
					// once around cityCount. With items 7, cityIndex 0 and 50 cities, the rows
					// show cities 48, 49, 0, 1, 2 and 3.
					int cityIndexForDrawing = y + (cityIndex - (items / 2) + 1);
					if (cityIndexForDrawing < 0) {
						cityIndexForDrawing = cityCount + cityIndexForDrawing;
					} else if (cityIndexForDrawing >= cityCount) {
						cityIndexForDrawing = cityIndexForDrawing - cityCount;
					}
					ScheduledEntry city = (ScheduledEntry) cityList
							.elementAt(cityIndexForDrawing);
					if (cityIndexForDrawing == cityIndex) { // The currently selected city
						g.setColor(selectColor); // White
						g.setFont(selectedFont); // Larger font
						g.drawString("< " + city.getLabel() + " >", (screenWidth / 2) - 1,
								(y + 1) * lineHeight - 1 + top, Graphics.TOP | Graphics.HCENTER);
						g.setFont(menuFont); // Set the font back to small
					} else {
						g.setColor(dimColor); // Dark grey
						g.drawString(city.getLabel(), (screenWidth / 2), ((y + 1) * lineHeight) + top,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
			} else {
				skipFrame++;
			}
			// Turns the globe on every paint to the city chosen with the keys, which also moves
			// the marker there.
			centerOnCity();
		} else if (mode == 3) { // Free pointing with the crosshair
			paintTimeAndCity(g);
			// Crosshair at the screen center shifted by drawY: four arms from 2 to 5 pixels out,
			// each a dark line flanked by two light lines.
			int centerY = screenHeight / 2 + drawY;
			x0 = middle;
			y0 = centerY - 2;
			x1 = middle;
			y1 = centerY - 5;
			g.setColor(lineColorDark);
			g.drawLine(x0, y0, x1, y1);
			g.setColor(lineColorLight);
			g.drawLine(x0 - 1, y0, x1 - 1, y1);
			g.drawLine(x0 + 1, y0, x1 + 1, y1);
			x0 = middle;
			y0 = centerY + 5;
			x1 = middle;
			y1 = centerY + 2;
			g.setColor(lineColorDark);
			g.drawLine(x0, y0, x1, y1);
			g.setColor(lineColorLight);
			g.drawLine(x0 - 1, y0, x1 - 1, y1);
			g.drawLine(x0 + 1, y0, x1 + 1, y1);
			x0 = middle + 2;
			y0 = centerY;
			x1 = middle + 5;
			y1 = centerY;
			g.setColor(lineColorDark);
			g.drawLine(x0, y0, x1, y1);
			g.setColor(lineColorLight);
			g.drawLine(x0, y0 - 1, x1, y1 - 1);
			g.drawLine(x0, y0 + 1, x1, y1 + 1);
			x0 = middle - 5;
			y0 = centerY;
			x1 = middle - 2;
			y1 = centerY;
			g.setColor(lineColorDark);
			g.drawLine(x0, y0, x1, y1);
			g.setColor(lineColorLight);
			g.drawLine(x0, y0 - 1, x1, y1 - 1);
			g.drawLine(x0, y0 + 1, x1, y1 + 1);
		} else if (mode == 4) { // Main menu
			// Main menu text waits for the background like the city list does.
			if (skipFrame == speedFactor) {
				paintMainMenu(g);
			} else {
				skipFrame++;
			}
		} else if (mode == 5) {
			paintSubMenu(g); // Sub menu
		} else if (mode == 6) { // Help pages
			// Stays two blank lines if helpPage is outside 1 to 4.
			String[] text = { " ", " " };
			int arrowFlags;
			switch (helpPage) {
			case 1:
				text = resources.helpPage1[resources.currentPage];
				break;
			case 2:
				text = resources.helpPage2[resources.currentPage];
				break;
			case 3:
				text = resources.helpPage3[resources.currentPage];
				break;
			case 4:
				text = resources.helpPage4[resources.currentPage];
				break;
			}
			// Bits as in paintOptionList, 8 for the right arrow and 4 for the left; the first page
			// points only forward and the last only back.
			if (helpPage == 1) { // Right arrow
				arrowFlags = 8;
			} else if (helpPage == 4) { // Left arrow
				arrowFlags = 4;
			} else {
				arrowFlags = 4 | 8;
			}
			paintOptionList(g, text, arrowFlags);
			// Page counter such as 2/4.
			g.drawString(helpPage + "/" + 4, (screenWidth / 2) + Dimens.pageNumberX, (screenHeight / 2)
					- Dimens.pageNumberY, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == 7) {
			paintRestoreText(g);
		} else if (mode == 8) {
			paintOptions(g);
		} else if (mode == 9) { // Clock type selection
			// Clock type screen: the filled circle marks the current setting (first row when
			// twelveHourClock is set), while selectedOption only decides which row is highlighted.
			int top = (screenHeight / 2) - Dimens.clockTypeTop;
			int buttonY = top + Dimens.clockTypeIconTop;
			String text = resources.getPageString(218);
			if (resources.twelveHourClock) {
				onImg = selectedImg;
				offImg = normalImg;
			} else {
				onImg = normalImg;
				offImg = selectedImg;
			}
			g.setFont(menuFont);
			g.setColor(dimColor);
			g.drawString(text, screenWidth / 2,
					(1 * lineHeight) + top, Graphics.TOP | Graphics.HCENTER);
			g.drawLine((screenWidth / 2) - Dimens.clockTypeLineLeft,
					(2 * lineHeight) + top + 10, (screenWidth / 2)
							+ Dimens.clockTypeLineRight, (2 * lineHeight)
							+ top + 10);
			int radioButtonOffset = Dimens.clockTypeRadioOffset;
			// Both the bracketed and the plain labels are measured so the radio buttons keep the
			// same x whichever row is highlighted.
			String questionAndButtonStrings[] = { "< " + resources.getPageString(1) + " >", resources.getPageString(1),
					"< " + resources.getPageString(2) + " >", resources.getPageString(2) };
			int maxStringWidth = maxStringWidth(questionAndButtonStrings, menuFont);
			// Buttons sit 5 pixels left of the widest label's left edge, moved by the Dimens
			// offset.
			int xPositionOfRadioButton = (screenWidth / 2) - (maxStringWidth / 2) - 5 + radioButtonOffset;
			if (selectedOption == 0) {
				g.setColor(selectColor);
				g.setFont(selectedFont);
				g.drawImage(onImg, xPositionOfRadioButton, buttonY + (lineHeight * 3),
						Graphics.TOP | Graphics.RIGHT);
				g.drawString(questionAndButtonStrings[0], (screenWidth / 2)
						+ radioButtonOffset, (3 * lineHeight) - 1 + top, Graphics.TOP
						| Graphics.HCENTER);
			} else {
				g.setFont(menuFont);
				g.setColor(dimColor);
				g.drawImage(onImg, xPositionOfRadioButton, buttonY + (lineHeight * 3),
						Graphics.TOP | Graphics.RIGHT);
				g.drawString(questionAndButtonStrings[1], (screenWidth / 2)
						+ radioButtonOffset, (3 * lineHeight) + top, Graphics.TOP
						| Graphics.HCENTER);
			}
			if (selectedOption == 1) {
				g.setColor(selectColor);
				g.setFont(selectedFont);
				g.drawImage(offImg, xPositionOfRadioButton, buttonY + (lineHeight << 2),
						Graphics.TOP | Graphics.RIGHT);
				g.drawString(questionAndButtonStrings[2], (screenWidth / 2)
						+ radioButtonOffset, (4 * lineHeight) - 1 + top, Graphics.TOP
						| Graphics.HCENTER);
			} else {
				g.setFont(menuFont);
				g.setColor(dimColor);
				g.drawImage(offImg, xPositionOfRadioButton, buttonY + (lineHeight << 2),
						Graphics.TOP | Graphics.RIGHT);
				g.drawString(questionAndButtonStrings[3], (screenWidth / 2)
						+ radioButtonOffset, (4 * lineHeight) + top, Graphics.TOP
						| Graphics.HCENTER);
			}
			g.setColor(dimColor);
			g.drawLine((screenWidth / 2) - Dimens.clockTypeLineLeft,
					(5 * lineHeight) + top + 10, (screenWidth / 2)
							+ Dimens.clockTypeLineRight, (5 * lineHeight)
							+ top + 10);
		} else if (mode == 10) {
			paintLanguages(g);
		}

		// Requests garbage collection on the first paint and on every 100th one after it.
		if (frameCounter % 100 == 0) {
			System.gc();
		}
		++frameCounter;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Location detection
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Finds the time zone band in view and reloads the textures when it has changed.
	 */
	private void updateZone() {
		// 70 is added to longitude before the band lookup: longitude 2048 gives angle 2118, which
		// falls in {2048, 2219}, band 12. An angle of 4096 or more matches no range and keeps the
		// current band.
		int angle = longitude + 70;
		// After a selection in standby, the band becomes the zone containing the last shown city,
		// found through its id. currentEntry must already be set, which happens when the city
		// header is painted.
		if (repaint && mode == 1) {
			// Show the zone of the last selected city
			for (int i = 0; i < database.entries.size(); i++) {
				// The first zone holding an entry with currentEntry's id wins, and the method
				// returns at once.
				TimeMap zone = (TimeMap) database.entries.elementAt(i);
				for (int j = 0; j < zone.entries.size(); j++) {
					ScheduledEntry element = (ScheduledEntry) zone.entries.elementAt(j);
					if (element.id == currentEntry.id) {
						zoneIndex = i;
						updateTextures();
						return;
					}
				}
			}
		}
		// bandAngles, bandRegions and database.entryAt all use the same band index, so the two
		// tables must stay parallel and equal in length. Textures are rebuilt only when the band
		// changes.
		for (int i = 0; i < bandAngles.length; i++) {
			// The ranges are half-open and adjacent, so at most one band matches; the zoneIndex !=
			// i test skips the texture rebuild when the band is unchanged.
			if (angle >= bandAngles[i][0]
					&& angle < bandAngles[i][1] && zoneIndex != i) {
				zoneIndex = i;
				updateTextures();
			}
		}
	}

	/**
	 * Colors the time zone band in view on the globe textures.
	 */
	private void updateTextures() {
		// Each call starts again from the unmodified textures, so only one band is ever
		// highlighted. The band's first and last columns are doubled to give the scanned range:
		// band {5, 34} scans columns 10 to 68 in every row.
		x0 = bandRegions[zoneIndex][0];
		x1 = bandRegions[zoneIndex][1];
		newline = true;
		border = false;
		// Reset data
		System.arraycopy(dataBackup[0], 0, data[0], 0, dataBackup[0].length);
		System.arraycopy(dataBackup[1], 0, data[1], 0, dataBackup[1].length);
		System.gc();
		// Only standby and the main menu, sub menu and options screens get the highlight; the
		// other modes show the plain textures.
		if (mode == 1 || mode == 4 || mode == 5 || mode == 8) {
			bandZone = database.entryAt(zoneIndex);
			// One current time serves every pixel test in this pass.
			time = System.currentTimeMillis();
			zoneTime.setTime(time);
			int column = x0 << 1;
			// Rows 0 to 254, each 256 bytes apart in the buffer.
			for (int y = 0; y < 255; y++) { // Row
				while (column <= x1 << 1) { // Column
					// Columns below 256 are read and written in the west buffer, higher ones in
					// the east buffer.
					if (column < 256) {
						half = 0;
					} else {
						half = 1;
					}
					// Skip the 1078 byte bitmap header
					index = column + (y << 8) + 1078;
					// Bytes are signed, so negatives are shifted up by 256: -128 becomes 128, and
					// -1 becomes 255, which is then clamped to 254.
					pixel = data[half][index];
					if (pixel < 0) {
						pixel = 256 + pixel;
						if (pixel >= 255) {
							pixel = 254;
						}
					}
					// Each pixel is tested against slots 2 to 6 of the band's bandRegions row, in
					// that order, and recoloured from dstColors or standardColors indexed by its
					// own value. Slot 2 takes the DST colours only when the matched mask value is
					// 42 and bandZone is in DST; slot 3 follows bandZone, slot 4 its fallback,
					// slot 5 the fallback's fallback.
					if (zoneMasks[half][index] == bandRegions[zoneIndex][2]) {
						if (zoneMasks[half][index] == 42 && bandZone.isDstAt(zoneTime)) {
							data[half][index] = dstColors[pixel];
						} else {
							data[half][index] = standardColors[pixel];
						}
						// The first highlighted pixel of a row also colours the pixel before it as
						// a left border.
						if (newline) {
							data[half][index - 1] = borderColors[pixel];
							newline = false;
						}
						// Marks a run as open so the first pixel after it becomes a border.
						border = true;
					} else if (zoneMasks[half][index] == bandRegions[zoneIndex][3]) {
						if (bandZone.isDstAt(zoneTime)) {
							data[half][index] = dstColors[pixel];
						} else {
							data[half][index] = standardColors[pixel];
						}
						if (newline) {
							data[half][index - 1] = borderColors[pixel];
							newline = false;
						}
						border = true;
					} else if (zoneMasks[half][index] == bandRegions[zoneIndex][4]) {
						// Reaching this slot requires bandZone to have a fallback.
						if (bandZone.fallback.isDstAt(zoneTime)) {
							data[half][index] = dstColors[pixel];
						} else {
							data[half][index] = standardColors[pixel];
						}
						if (newline) {
							data[half][index - 1] = borderColors[pixel];
							newline = false;
						}
						border = true;
					} else if (zoneMasks[half][index] == bandRegions[zoneIndex][5]) {
						// Reaching this slot requires two fallbacks in the chain.
						if (bandZone.fallback.fallback.isDstAt(zoneTime)) {
							data[half][index] = dstColors[pixel];
						} else {
							data[half][index] = standardColors[pixel];
						}
						if (newline) {
							data[half][index - 1] = borderColors[pixel];
							newline = false;
						}
						border = true;
					} else if (zoneMasks[half][index] == bandRegions[zoneIndex][6]) {
						// Slot 6 follows bandZone. When DST is off and nameIndex is 15 or 18, the pixel
						// gets a fixed palette index instead of a table entry, matching the
						// warning line shown in standby.
						if (bandZone.isDstAt(zoneTime)) {
							data[half][index] = dstColors[pixel];
						} else if (bandZone.nameIndex != 15 && bandZone.nameIndex != 18) {
							data[half][index] = standardColors[pixel];
						} else {
							data[half][index] = -7;
						}
						if (newline) {
							data[half][index - 1] = borderColors[pixel];
							newline = false;
						}
						border = true;
					} else if (border) {
						// Closing a run: the pixel after it takes a border colour, and the next
						// run will get a left border again.
						if (!newline) {
							newline = true;
						}
						data[half][index] = borderColors[pixel];
						border = false;
					}
					column++;
					// Zones 0 and 27 cover both ends of the texture. After column 35 the scan of
					// zone 0 jumps to column 500 and runs to the band end at 510, skipping the
					// middle; after column 11 the scan of zone 27 jumps to column 448.
					if ((zoneIndex == 0) && (column == 36)) {
						column = 500;
					}
					if ((zoneIndex == 27) && (column == 12)) {
						column = 448;
					}
				}
				// Each row restarts at the band's first column with fresh run state.
				column = x0 << 1;
				newline = true;
				border = false;
			}
		}
		// New textures wrap the working buffers; true marks them as model textures rather than
		// environment maps.
		Texture westTexture = new Texture(data[0], true);
		Texture eastTexture = new Texture(data[1], true);
		westGlobe.setTexture(westTexture);
		eastGlobe.setTexture(eastTexture);
	}

	/**
	 * Finds the city closest to the given globe position and moves the city marker to it.
	 */
	private void findClosestCity(int x, int y) {
		// Linear scan of every city for the smallest straight-line distance; the strict < keeps
		// the lowest index on a tie.
		oldClosestIndex = closestIndex;
		lowestDistance = 10000;
		for (int i = 0; i < cityList.size(); i++) {
			int difference = Math.abs(x
					- ((ScheduledEntry) cityList.elementAt(i)).offsetX);
			// Horizontal distance wraps at 4096: cursor 4000 and a city at 50 give 3950 or 146,
			// and the smaller, 146, is used.
			int difference2 = Math.abs(difference - 4096);
			deltaX = Math.min(difference, difference2);
			deltaY = Math.abs(y - ((ScheduledEntry) cityList.elementAt(i)).offsetY);
			// The square root is computed in double and truncated to int.
			distanceToCity = (int) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
			if (distanceToCity < lowestDistance) {
				lowestDistance = distanceToCity;
				closestIndex = i;
			}
		}
		// A new nearest city restarts the marker animation at 2*count<<16 and becomes the selected
		// city.
		if (oldClosestIndex != closestIndex) {
			markerFrame = 2 * ((ScheduledEntry) cityList.elementAt(closestIndex)).count << 16;
			cityIndex = closestIndex;
		}
	}

	/**
	 * Turns the globe to the selected city.
	 */
	private void centerOnCity() {
		// Inverse of the cursor mapping in update: cursorX 1000 gives longitude 3096 and cursorY
		// 1200 gives latitude -176; the search that follows normally finds this same city at
		// distance 0.
		cursorX = ((ScheduledEntry) cityList.elementAt(cityIndex)).offsetX;
		cursorY = ((ScheduledEntry) cityList.elementAt(cityIndex)).offsetY;
		longitude = 4096 - cursorX;
		latitude = 1024 - cursorY;
		findClosestCity(cursorX, cursorY);
	}

	/**
	 * Applies the saved view: mode 1 restores the globe angles and the zone highlight, mode 3
	 * reselects a city by index in pointer mode.
	 */
	public final void restoreState() {
		// Only parse the saved state if one exists
		if (!database.stateKey.equals(" ")) {
			// stateKey has the form mode;a;b with a one-digit mode, so "1;2048;-300" gives 1, 2048
			// and -300. A key of a single space means nothing was saved, and database.values is
			// used as it stands.
			database.values[0] = Integer.parseInt(database.stateKey.substring(0, 1));
			database.values[1] = Integer.parseInt(database.stateKey.substring(database.stateKey.indexOf(";", 0) +
							1, database.stateKey.lastIndexOf(';')));
			database.values[2] = Integer.parseInt(database.stateKey.substring(database.stateKey.lastIndexOf(';') +
							1, database.stateKey.length()));
		}
		int[] values = database.values;
		// A stored mode of 0 leaves the current view alone.
		if (values[0] != 0) {
			mode = values[0];
			// Standby stores longitude and latitude; the cursor is recomputed from them before the
			// band is found.
			if (mode == 1) {
				longitude = values[1];
				latitude = values[2];
				cursorX = 4096 - longitude;
				cursorY = 1024 - latitude;
				updateZone();
				updateTextures();
				return;
			}
			// The pointer mode stores the city index; the third value is not used here.
			if (mode == 3) {
				cityIndex = values[1];
				centerOnCity();
				updateTextures();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Rendering
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Draws the language selection menu.
	 */
	private void paintLanguages(Graphics g) {
		// Set dimensions for the menu
		int top = ((screenHeight / 2) - Dimens.optionsTop);
		// left is the x on which the radio buttons are centered.
		int left = ((screenWidth / 2) - Dimens.optionsLeft);
		int topY = top + Dimens.optionsLineOffset;
		// Build the language names Vector
		int supportedLanguages = Integer.parseInt(clock.getAppProperty("numLocales"));
		// The locale list is rebuilt on every paint from the numLocales app property, and parseInt
		// throws if it is missing or not a number. The mode 10 key handlers wrap currentIndex by
		// the size of this list.
		clock.localeList = new Vector(supportedLanguages);
		for (int i = 0; i < supportedLanguages; i++) {
			clock.localeList.addElement(TextResources.getLanguageName(i));
		}
		g.setFont(menuFont);
		g.setColor(dimColor);
		g.drawString(resources.getPageString(94), screenWidth / 2, (1 * lineHeight) + top + Dimens.langTitleOffset,
				Graphics.TOP | Graphics.HCENTER);
		g.drawLine(Dimens.lineLeft, (2 * lineHeight) + top + 10, Dimens.lineRight,
				(2 * lineHeight) + top + 10);
		for (int i = 0; i < clock.localeList.size(); i++) {
			String s = (String) clock.localeList.elementAt(i);
			// The filled circle marks the language in use, while currentIndex is the row being
			// browsed.
			if (clock.getCurrentIndex() == i) {
				onImg = selectedImg;
			} else {
				onImg = normalImg;
			}
			if (currentIndex == i) { // Currently selected language
				g.setColor(selectColor); // White
				g.setFont(selectedFont); // Larger font
				g.drawImage(onImg, left, topY + (lineHeight * (i + 3)), Graphics.HCENTER
						| Graphics.TOP);
				g.drawString("< " + s + " >", (screenWidth / 2) - 1, ((i + 3) * lineHeight) - 1
						+ top - Dimens.langRowOffset, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setFont(menuFont);
				g.setColor(dimColor);
				g.drawImage(onImg, left, topY + (lineHeight * (i + 3)), Graphics.HCENTER
						| Graphics.TOP);
				g.drawString(s, (screenWidth / 2), ((i + 3) * lineHeight) + top - Dimens.langRowOffset,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		g.setColor(dimColor);
		// The bottom rule sits at row 8 whatever the number of languages.
		g.drawLine(Dimens.lineLeft, (8 * lineHeight) + top + Dimens.bottomLineOffset, Dimens.lineRight,
				(8 * lineHeight) + top + Dimens.bottomLineOffset);
	}

	/**
	 * Paints the DST options of the selected zone or city.
	 * 
	 * @param graphics
	 *            the graphics context
	 */
	private void paintOptions(Graphics graphics) {
		// Draws the auto, on and off rows for a zone when the menu came from standby, otherwise
		// for currentEntry.
		String textLabel;
		String options[];
		int top = ((screenHeight / 2) - Dimens.optionsTop);
		int topY = top + Dimens.optionsIconTop;
		if (prevMode == 1) {
			// Update zone info
			if (needsRepaint) {
				// currentZone is reloaded from the band only while needsRepaint is set; otherwise
				// the zone chosen by the key handlers is kept.
				currentZone = database.entryAt(zoneIndex);
				needsRepaint = false;
			}
			String[] strings = currentZone.names;
			// forcedOn fills the on button, forcedOff the off button, and neither means auto.
			if (currentZone.forcedOn) {
				onImg = selectedImg;
				offImg = normalImg;
				autoImg = normalImg;
			}
			else if (currentZone.forcedOff) {
				onImg = normalImg;
				offImg = selectedImg;
				autoImg = normalImg;
			}
			else {
				onImg = normalImg;
				offImg = normalImg;
				autoImg = selectedImg;
			}
			// Draw zone names
			graphics.setFont(menuFont);
			graphics.setColor(dimColor);
			int d = menuFont.getHeight();
			// Zone names stack upward from the title line, as in standby.
			for (int i = 0; i < strings.length; i++) {
				graphics.drawString(strings[i], (screenWidth / 2), (1 * lineHeight) + top + Dimens.optionsTitleOffset
						+ (d * i) - (d * (strings.length - 1)), Graphics.TOP | Graphics.HCENTER);
			}
		}
		else {
			// City case: always maps to on and disabled to off.
			textLabel = currentEntry.getLabel();
			if (currentEntry.always) {
				onImg = selectedImg;
				offImg = normalImg;
				autoImg = normalImg;
			}
			else if (currentEntry.disabled) {
				onImg = normalImg;
				offImg = selectedImg;
				autoImg = normalImg;
			}
			else {
				onImg = normalImg;
				offImg = normalImg;
				autoImg = selectedImg;
			}
			// Draw city name
			graphics.setFont(menuFont);
			graphics.setColor(dimColor);
			graphics.drawString(textLabel, (screenWidth / 2),
					(1 * lineHeight) + top + Dimens.optionsTitleOffset, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.drawLine((screenWidth / 2) - Dimens.optionsLineLeft, (2 * lineHeight) + top + 10,
				(screenWidth / 2) + Dimens.optionsLineRight, (2 * lineHeight) + top + 10);
		int radioButtonOffset = Dimens.optionsRadioOffset;
		String autoText = resources.getPageString(23);
		String onText = resources.getPageString(124);
		String offText = resources.getPageString(122);
		options = new String[]{"< " + autoText + " >", autoText, "< " + onText + " >",
				onText, "< " + offText + " >", offText};
		// The widest of all six labels fixes the button column so it does not move with the
		// highlight.
		int maxStringWidth = maxStringWidth(options, menuFont);
		int xPositionOfRadioButton = (screenWidth / 2) - (maxStringWidth / 2) - 5 + radioButtonOffset;
		// optionsIndex modulo 3 picks the highlighted row: 0, 3, 6 auto; 1, 4, 7 on; 2, 5, 8 off.
		// Index 4, for example, highlights on for the fallback zone.
		if (optionsIndex != 0 && optionsIndex != 3 && optionsIndex != 6) {
			graphics.setFont(menuFont);
			graphics.setColor(dimColor);
			graphics.drawImage(autoImg, xPositionOfRadioButton, topY + (lineHeight * 3), Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawString(options[1], (screenWidth / 2) + radioButtonOffset, (3 * lineHeight) - 1 + top, Graphics.TOP
					| Graphics.HCENTER);
		} else {
			graphics.setColor(selectColor);
			graphics.setFont(selectedFont);
			graphics.drawImage(autoImg, xPositionOfRadioButton, topY + (lineHeight * 3), Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawString(options[0], (screenWidth / 2) + radioButtonOffset, (3 * lineHeight) - 1 + top, Graphics.TOP
					| Graphics.HCENTER);
		}
		if (optionsIndex != 1 && optionsIndex != 4 && optionsIndex != 7) {
			graphics.setFont(menuFont);
			graphics.setColor(dimColor);
			graphics.drawImage(onImg, xPositionOfRadioButton, topY + (lineHeight << 2), Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawString(options[3], (screenWidth / 2) + radioButtonOffset, (4 * lineHeight) - 1 + top, Graphics.TOP
					| Graphics.HCENTER);
		} else {
			graphics.setColor(selectColor);
			graphics.setFont(selectedFont);
			graphics.drawImage(onImg, xPositionOfRadioButton, topY + (lineHeight << 2), Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawString(options[2], (screenWidth / 2) + radioButtonOffset, (4 * lineHeight) - 1 + top, Graphics.TOP
					| Graphics.HCENTER);
		}
		if (optionsIndex != 2 && optionsIndex != 5 && optionsIndex != 8) {
			graphics.setFont(menuFont);
			graphics.setColor(dimColor);
			graphics.drawImage(offImg, xPositionOfRadioButton, topY + (lineHeight * 5), Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawString(options[5], (screenWidth / 2) + radioButtonOffset, (5 * lineHeight) - 1 + top, Graphics.TOP
					| Graphics.HCENTER);
		} else {
			graphics.setColor(selectColor);
			graphics.setFont(selectedFont);
			graphics.drawImage(offImg, xPositionOfRadioButton, topY + (lineHeight * 5), Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawString(options[4], (screenWidth / 2) + radioButtonOffset, (5 * lineHeight) - 1 + top, Graphics.TOP
					| Graphics.HCENTER);
		}
		graphics.setColor(dimColor);
		graphics.drawLine((screenWidth / 2) - Dimens.optionsLineLeft, (6 * lineHeight) + top + 4, (screenWidth / 2)
				+ Dimens.optionsLineRight, (6 * lineHeight) + top + 4);
		if (prevMode == 1) {
			// Down arrow when the current zone has a fallback to move to; up arrow once the
			// selection is past the band zone's three rows.
			if (currentZone.fallback != null) {
				graphics.setColor(selectColor);
				graphics.fillTriangle((screenWidth / 2) - 5, (screenHeight / 2) + Dimens.optionsArrowBase, (screenWidth / 2)
						+ 5, (screenHeight / 2) + Dimens.optionsArrowBase, (screenWidth / 2), (screenHeight / 2) + Dimens.optionsArrowTip);
			}
			if (optionsIndex > 2) {
				graphics.setColor(selectColor);
				graphics.fillTriangle((screenWidth / 2) - 5, (screenHeight / 2) - Dimens.optionsArrowBase, (screenWidth / 2)
						+ 5, (screenHeight / 2) - Dimens.optionsArrowBase, (screenWidth / 2), (screenHeight / 2) - Dimens.optionsArrowTip);
			}
		}
	}

	/**
	 * Commands handling method.
	 * 
	 * @param c
	 *            Command object.
	 */
	private void handleCommand(Command c) {
		// Back: sub menu to main menu; help to main menu with ok restored and the help reset; the
		// clock, options and language screens to the sub menu; the main menu to the screen it came
		// from. In modes 1, 2, 3 and 7 it does nothing.
		if (c == backCommand) {
			if (mode == 5) {
				mode = 4;
			} else if (mode == 6) {
				// nullCommand took ok's place when the help opened.
				removeCommand(nullCommand);
				addCommand(okCommand);
				listScroll = 0;
				helpPage = 1;
				mode = 4;
			} else if (mode != 8 && mode != 9 && mode != 10) {
				// Leaving the main menu sets prevMode to 4 so paint slides the options background
				// out, and resets the animation counters.
				if (mode == 4) {
					mode = prevMode;
					prevMode = 4;
					removeCommand(backCommand);
					removeCommand(okCommand);
					addCommand(selectCommand);
					addCommand(nextCommand);
					addCommand(exitCommand);
					optionsFrame = 0;
					cityListFrame = 0;
					skipFrame = 0;
				}
			} else {
				// needsRepaint and the zeroed indices make the next options screen start on the
				// band zone's first row.
				mode = 5;
				removeCommand(exitCommand);
				removeCommand(nextCommand);
				removeCommand(selectCommand);
				addCommand(okCommand);
				addCommand(backCommand);
				needsRepaint = true;
				optionsIndex = 0;
				selectedOption = 0;
			}
		}
		if (c == nextCommand) {
			// Next opens the main menu from the current screen, records it in prevMode and swaps
			// the globe commands for ok and back.
			prevMode = mode;
			removeCommand(exitCommand);
			removeCommand(nextCommand);
			removeCommand(selectCommand);
			addCommand(okCommand);
			addCommand(backCommand);
			optionsFrame = 0;
			cityListFrame = 0;
			skipFrame = 0;
			mode = 4;
		}
		if (c == exitCommand) {
			clock.terminate();
		}
		// Ok does what key -5 does on each of these screens.
		if (c == okCommand) {
			if (mode == 4) {
				activateMainItem();
			} else if (mode == 5) {
				activateSubItem();
			} else if (mode == 8) {
				toggleOption();
			} else if (mode == 9) {
				setClockMode();
			} else if (mode == 10) {
				applyLocale();
			}
		}
		// Select cycles standby → city list → pointer → standby, with prevMode set to the screen
		// left; repaint makes the next update rebuild the textures and marker.
		if (c == selectCommand) {
			optionsFrame = 0;
			cityListFrame = 0;
			skipFrame = 0;
			if (mode == 1) {
				prevMode = 1;
				mode = 2;
				findClosestCity(cursorX, cursorY);
				currentLetter = -1;
			} else if (mode == 2) {
				prevMode = 2;
				mode = 3;
			} else if (mode == 3) {
				prevMode = 3;
				mode = 1;
			}
			repaint = true;
		}
		// Yes confirms the restore text: every zone and city DST override is cleared and the
		// default flags are set again, then the sub menu returns.
		if (c == yesCommand) {
			removeCommand(yesCommand);
			removeCommand(noCommand);
			addCommand(backCommand);
			addCommand(okCommand);
			// Clear all zone DST overrides
			ClockModel db = database;
			for (int i = 0; i < db.flatEntries.length; i++) {
				TimeMap entry = db.flatEntries[i];
				entry.forcedOn = false;
				entry.forcedOff = false;
			}
			// Restore the default flags, given as "key,value;" pairs
			String defaults = "0,0;1,0;12,0;24,0;";
			// Parses key,value pairs up to each ';': start 0 finds comma 1 and end 3, so
			// setFlag(0, 0); start 4 then gives setFlag(1, 0), and so on to setFlag(24, 0). The
			// loop stops when no ';' is left.
			int end = defaults.indexOf(';');
			int start = 0;
			int comma;
			while (end != -1 && (comma = defaults.indexOf(',', start)) <= end) {
				db.setFlag(Integer.parseInt(defaults.substring(start, comma)),
						Integer.parseInt(defaults.substring(comma + 1, end)));
				start = end + 1;
				end = defaults.indexOf(';', start);
			}
			// Clear all city DST overrides
			for (int i2 = 0; i2 < db.sortedEntries.size(); i2++) {
				ScheduledEntry element = (ScheduledEntry) db.sortedEntries.elementAt(i2);
				element.always = false;
				element.disabled = false;
			}
			// Reset text scrolling
			textScroll = 0;
			mode = 5;
		}
		// No leaves the restore text without changing anything.
		if (c == noCommand) {
			removeCommand(yesCommand);
			removeCommand(noCommand);
			addCommand(backCommand);
			addCommand(okCommand);
			// Reset text scrolling
			textScroll = 0;
			mode = 5;
		}
		// Cancel is present only during setup.
		if (c == cancelCommand) {
			clock.exitApp();
		}
	}

	/**
	 * Only commands for this canvas are handled; the activate methods also call this with
	 * backCommand to reuse the back logic.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (d == this) {
			handleCommand(c);
		}
	}

	/**
	 * Paints the entry header that consists of current time and entry label.
	 * 
	 * @param g
	 *            Graphics object.
	 */
	private void paintTimeAndCity(Graphics g) {
		// The header shows standard time plus any DST shift: an active city in DST and not
		// disabled uses getDstShift; an active city forced on uses getDstShift when fixed, else
		// one hour; an inactive city forced on gets one hour. Otherwise no shift is added.
		dst = false;
		// Also sets currentEntry for the sub menu and the options screens.
		currentEntry = (ScheduledEntry) cityList.elementAt(cityIndex);
		// currentEntry.standardOffset is added to the current time in milliseconds to get the city's
		// standard time.
		cityTime.setTime(System.currentTimeMillis() + currentEntry.standardOffset);
		currentDate = cityTime;
		if (currentEntry.active) {
			if (currentEntry.isDstAt(cityTime) && !currentEntry.disabled) {
				// DST is in effect
				dst = true;
				currentDate = new Date(cityTime.getTime() + currentEntry.getDstShift());
			} else if (currentEntry.always) { // DST is set to always on
				dst = true;
				if (currentEntry.fixed) {
					currentDate = new Date(cityTime.getTime() + currentEntry.getDstShift());
				} else {
					currentDate = new Date(cityTime.getTime() + 3600000L);
				}
			}
		} else if (currentEntry.always) {
			dst = true;
			currentDate = new Date(cityTime.getTime() + 3600000L);
		}
		cityLabel = currentEntry.getLabel();
		timeText = database.formatTime(currentDate, clock.currentLocale);
		// Draw black shade
		g.setColor(blackColor);
		// Black copies one pixel down and right form a shadow under the coloured text.
		g.drawString(timeText, screenWidth + 1, screenHeight + 1, Graphics.BOTTOM
				| Graphics.RIGHT);
		g.drawString(cityLabel, screenWidth + 1, screenHeight + 1 - lineGap, Graphics.BOTTOM
				| Graphics.RIGHT);
		// A DST time and its city name are drawn in the highlight colour.
		if (dst) {
			g.setColor(highlightColor);
		} else {
			g.setColor(selectColor);
		}
		g.drawString(timeText, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString(cityLabel, screenWidth, screenHeight - lineGap, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Paints the main menu.
	 * 
	 * @param graphics
	 *            Graphics object.
	 */
	private void paintMainMenu(final Graphics graphics) {
		// Rows are lineHeight apart starting one line below topY; the selected row is bracketed,
		// larger, one pixel higher and moved left by a Dimens offset.
		final int topY = (screenHeight / 2) - Dimens.mainMenuTop;
		String itemName;
		int i;
		for (i = 0; i < mainMenuCount; ++i) {
			itemName = (String) menu.elementAt(i);
			if (i == menuIndex) {
				// Selected menu item
				graphics.setColor(selectColor);
				graphics.setFont(selectedFont);
				graphics.drawString("< " + itemName + " >", (screenWidth / 2) - Dimens.mainMenuSelectedOffset,
						((i + 1) * lineHeight) - 1 + topY, Graphics.TOP | Graphics.HCENTER);
			} else {
				// Unselected menu item
				graphics.setFont(menuFont);
				graphics.setColor(dimColor);
				graphics.drawString(itemName, (screenWidth / 2), ((i + 1) * lineHeight) + topY,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Paints sub menu.
	 * 
	 * @param g
	 *            Graphics context to draw sub menu.
	 */
	private void paintSubMenu(final Graphics g) {
		final int startY = (screenHeight / 2) - Dimens.subMenuTop;
		// currentZone is refreshed from the band on every paint, and the mode 5 skip tests read
		// it.
		currentZone = database.entryAt(zoneIndex);
		for (int i = 0; i < subMenuCount; ++i) {
			String itemName = (String) subMenu.elementAt(i);
			// Row 1, the DST options, is drawn disabled when the band zone has no DST table (from
			// standby) or the city is not active (from the city screens), unless it is the
			// selected row.
			if (i == subMenuIndex) {
				g.setColor(selectColor);
				g.setFont(selectedFont);
				g.drawString("< " + itemName + " >", ((screenWidth / 2) - 1),
						((i + 1) * lineHeight) - 1 + startY, Graphics.TOP | Graphics.HCENTER);
			} else if (prevMode == 1 && !currentZone.usesDstTable && i == 1) {
				// The DST options are inactive for a zone without DST
				g.setFont(disabledFont);
				g.setColor(lineColorLight);
				g.drawString(itemName, screenWidth / 2, (i + 1) * lineHeight + startY,
						Graphics.TOP | Graphics.HCENTER);
			} else if ((prevMode != 2 && prevMode != 3) || i != 1) {
				g.setFont(menuFont);
				g.setColor(dimColor);
				g.drawString(itemName, screenWidth / 2, (i + 1) * lineHeight + startY,
						Graphics.TOP | Graphics.HCENTER);
			} else if (!currentEntry.active) {
				// The DST options are inactive for a city without DST
				g.setFont(disabledFont);
				g.setColor(lineColorLight);
				g.drawString(itemName, screenWidth / 2, (i + 1) * lineHeight + startY,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setFont(menuFont);
				g.setColor(dimColor);
				g.drawString(itemName, screenWidth / 2, (i + 1) * lineHeight + startY,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Paints the scrollable text shown before restoring the default settings.
	 * 
	 * @param g
	 *            Graphics object.
	 */
	private void paintRestoreText(Graphics g) {
		// Text is picked by currentIndex; at most visibleLines lines from textScroll are drawn,
		// lineHeight + 1 apart, and textLength is stored for the scroll bounds in the key
		// handlers.
		String[] text = resources.restoreText[currentIndex];
		// Set dimensions
		int topY = (screenHeight / 2) - Dimens.confirmTop;
		textLength = text.length;
		g.setFont(menuFont);
		int lines = visibleLines;
		int j = 1;
		if (textLength < visibleLines) {
			lines = textLength;
		}
		// Draw text
		for (int i = textScroll; i < lines + textScroll; i++) {
			g.setColor(dimColor);
			g.drawString(text[i], screenWidth / 2, j * (lineHeight + 1)
					+ topY, Graphics.TOP | Graphics.HCENTER);
			j++;
		}
		g.setColor(selectColor);
		// Arrows show when more text lies above or below the window.
		if (textScroll > 0) {
			g.fillTriangle((screenWidth / 2) - 5, (screenHeight / 2) - Dimens.confirmUpArrowBase, (screenWidth / 2) + 5,
					(screenHeight / 2) - Dimens.confirmUpArrowBase, (screenWidth / 2), (screenHeight / 2) - Dimens.confirmUpArrowTip);
		}
		if (textScroll < textLength - visibleLines) {
			g.fillTriangle((screenWidth / 2) - 5, (screenHeight / 2) + Dimens.confirmDownArrowBase, (screenWidth / 2) + 5,
					(screenHeight / 2) + Dimens.confirmDownArrowBase, (screenWidth / 2), (screenHeight / 2) + Dimens.confirmDownArrowTip);
		}
	}

	/**
	 * Draws option list on the screen. Supports 4 arrows: top, bottom, left and right.
	 * 
	 * @param g
	 *            graphics context to use
	 * @param text
	 *            text to show. Each string is painted on a new line. List length might be too long
	 *            to fit screen area, in this case text is scrolled with arrows.
	 * @param flags
	 *            bit flags for the arrows: 1 top, 2 bottom, 4 left, 8 right
	 */
	private void paintOptionList(Graphics g, String[] text, int flags) {
		// Set dimensions
		int topY = (screenHeight / 2) - Dimens.helpTop;
		// listLength is stored for the mode 6 key handlers, which compare it with visibleLines.
		listLength = text.length;
		g.setFont(menuFont);
		int lines = Dimens.helpLines;
		int j = 1;
		if (listLength < Dimens.helpLines) {
			lines = listLength;
		}
		// Draw text
		for (int i = listScroll; i < lines + listScroll; i++) {
			g.setColor(dimColor);
			g.drawString(text[i], (screenWidth / 2), j * (lineHeight + 1)
					+ topY, Graphics.TOP | Graphics.HCENTER);
			j++;
		}
		g.setColor(selectColor);
		// Vertical arrows come from the scroll state: for a 12-line page with 8 lines shown,
		// listScroll 0 adds only bit 2 and listScroll 4 only bit 1.
		if (listScroll > 0) {
			flags = flags | 1;
		}
		if (listScroll < (listLength - Dimens.helpLines)) {
			flags = flags | 2;
		}
		if ((flags & 1) > 0) {
			// draw top arrow
			g.fillTriangle((screenWidth / 2) - 5, (screenHeight / 2) - Dimens.helpUpArrowBase, (screenWidth / 2) + 5,
					(screenHeight / 2) - Dimens.helpUpArrowBase, (screenWidth / 2), (screenHeight / 2) - Dimens.helpUpArrowTip);
		}
		if ((flags & 2) > 0) {
			// draw bottom arrow
			g.fillTriangle((screenWidth / 2) - 5, (screenHeight / 2) + Dimens.helpDownArrowBase, (screenWidth / 2) + 5,
					(screenHeight / 2) + Dimens.helpDownArrowBase, (screenWidth / 2), (screenHeight / 2) + Dimens.helpDownArrowTip);
		}
		// Side arrows come only from the caller's flags.
		if ((flags & 8) > 0) {
			// draw right arrow
			g.fillTriangle((screenWidth / 2) + Dimens.helpSideArrowBase, (screenHeight / 2) - 3, (screenWidth / 2) + Dimens.helpSideArrowBase,
					(screenHeight / 2) + 7, (screenWidth / 2) + Dimens.helpSideArrowTip, (screenHeight / 2) + 2);
		}
		if ((flags & 4) > 0) {
			// draw left arrow
			g.fillTriangle((screenWidth / 2) - Dimens.helpSideArrowBase, (screenHeight / 2) - 3, (screenWidth / 2) -
					Dimens.helpSideArrowBase, (screenHeight / 2) + 7, (screenWidth / 2) - Dimens.helpSideArrowTip,
					(screenHeight / 2) + 2);
		}
	}

	/**
	 * Carries out the highlighted main menu item; reached from ok and from key -5 in mode 4.
	 */
	private void activateMainItem() {
		if (menuIndex == 0) { // Save the current view
			if (prevMode == 1) {
				// From standby the globe angles are saved; from either city screen the city index
				// is saved as mode 3, so a restore returns to the pointer mode.
				database.setStateKey(1, longitude, latitude);
			} else if (prevMode == 2 || prevMode == 3) {
				database.setStateKey(3, cityIndex, 0);
			}
			commandAction(backCommand, this);
		}
		if (menuIndex == 1) { // Restore the saved view
			// Back runs first so the commands and mode return to the earlier screen; restoreState
			// may then change the mode again.
			commandAction(backCommand, this);
			restoreState();
		}
		if (menuIndex == 2) {
			// Opens the sub menu on its first row.
			mode = 5;
			subMenuIndex = 0;
		}
		if (menuIndex == 3) {
			// Ok is hidden while the help is shown; back returns to the main menu.
			removeCommand(okCommand);
			addCommand(nullCommand);
			listScroll = 0;
			mode = 6;
			return;
		}
		if (menuIndex == 4) {
			clock.terminate();
		}
	}

	private void activateSubItem() {
		// Opens the clock type (0), the DST options (1), the restore text (2, with yes and no
		// replacing ok and back) or the languages (3). The mode 5 navigation steps over row 1 when
		// it is drawn disabled.
		if (subMenuIndex == 0) {
			mode = 9;
		}
		if (subMenuIndex == 1) {
			mode = 8;
			return;
		}
		if (subMenuIndex == 2) {
			removeCommand(okCommand);
			removeCommand(backCommand);
			addCommand(yesCommand);
			addCommand(noCommand);
			mode = 7;
			return;
		}
		if (subMenuIndex == 3) {
			mode = 10;
		}
	}

	private void toggleOption() {
		// For a zone, optionsIndex modulo 3 sets auto, forced on or forced off on currentZone, but
		// only if the zone uses a DST table, and the textures are rebuilt to show it. For a city,
		// 0, 1 and 2 set auto, always or disabled.
		if (prevMode == 1) {
			if ((optionsIndex == 0 || optionsIndex == 3 || optionsIndex == 6)
					&& currentZone.usesDstTable) {
				currentZone.forcedOn = false;
				currentZone.forcedOff = false;
			} else if ((optionsIndex == 1 || optionsIndex == 4 || optionsIndex == 7) &&
					currentZone.usesDstTable) {
				currentZone.forcedOn = true;
				currentZone.forcedOff = false;
			} else if ((optionsIndex == 2 || optionsIndex == 5 || optionsIndex == 8) &&
					currentZone.usesDstTable) {
				currentZone.forcedOn = false;
				currentZone.forcedOff = true;
			}
			updateTextures();
		} else if (optionsIndex == 0) {
			currentEntry.always = false;
			currentEntry.disabled = false;
		} else if (optionsIndex == 1) {
			currentEntry.always = true;
			currentEntry.disabled = false;
		} else {
			currentEntry.always = false;
			currentEntry.disabled = true;
		}
		// Back from the options screen returns to the sub menu.
		commandAction(backCommand, this);
	}

	private void applyLocale() {
		try {
			// Applies the language at currentIndex: locale, texts, database, canvas texts, then
			// back to the sub menu and saving the locale. An exception midway is printed and the
			// remaining steps are skipped.
			clock.currentLocale = clock.getLocale(currentIndex);
			resources.setLanguage(currentIndex);
			// Reload the texts in the new language
			database.reloadAll(resources);
			reloadData(resources);
			commandAction(backCommand, this);
			clock.saveLocale();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public variant taking an index; unlike applyLocale it neither sets clock.currentLocale nor
	 * saves the locale.
	 */
	public final void setLocale(int index) {
		try {
			resources.setLanguage(index);
			currentIndex = index;
			// Reload the texts in the new language
			database.reloadAll(resources);
			reloadData(resources);
			commandAction(backCommand, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setClockMode() {
		// Row 0 selects the twelve-hour clock and row 1 the other setting; back then returns to
		// the sub menu.
		if (selectedOption == 0) {
			resources.twelveHourClock = true;
		} else {
			resources.twelveHourClock = false;
		}
		this.commandAction(backCommand, this);
	}

	/**
	 * Handles single key presses per mode through keyMain; in most screens -1 and -2 move up and
	 * down, and -5 acts like ok or select.
	 */
	protected final void keyPressed(final int keyCode) {
		switch (mode) {
		case 1:
			// The globe screens react only to -5, which acts as select; turning the globe is left
			// to update's polling.
			keyMain = keyCode;
			if (keyMain == -5) {
				handleCommand(selectCommand);
				break;
			}
			keyMain = 0;
			break;
		case 2:
			keyMain = keyCode;
			if (keyMain == -5) {
				handleCommand(selectCommand);
				break;
			}
			// Up and down step through the city list with wrap-around.
			if (keyMain == -1) {
				cityIndex--;
				if (cityIndex < 0) {
					cityIndex = cityCount - 1;
				}
			} else if (keyMain == -2) {
				cityIndex++;
				if (cityIndex > cityCount - 1) {
					cityIndex = 0;
				}
			}
			// Jump to the next city starting with one of the key's letters
			if (!clock.currentLocale.startsWith("zh")) {
				// Number keys step through their letters: key 2 covers A to C, key 7 P to S, key 9
				// W to Z. findCityByKey returns an entry id, which indexes
				// TextResources.layoutBuffer, and the value found becomes cityIndex.
				if (keyMain == KEY_NUM2) {
					cityIndex = TextResources.layoutBuffer[findCityByKey(-1, 3)];
				} else if (keyMain == KEY_NUM3) {
					cityIndex = TextResources.layoutBuffer[findCityByKey(2, 6)];
				} else if (keyMain == KEY_NUM4) {
					cityIndex = TextResources.layoutBuffer[findCityByKey(5, 9)];
				} else if (keyMain == KEY_NUM5) {
					cityIndex = TextResources.layoutBuffer[findCityByKey(8, 12)];
				} else if (keyMain == KEY_NUM6) {
					cityIndex = TextResources.layoutBuffer[findCityByKey(11, 15)];
				} else if (keyMain == KEY_NUM7) {
					cityIndex = TextResources.layoutBuffer[findCityByKey(14, 19)];
				} else if (keyMain == KEY_NUM8) {
					cityIndex = TextResources.layoutBuffer[findCityByKey(18, 22)];
				} else if (keyMain == KEY_NUM9) {
					cityIndex = TextResources.layoutBuffer[findCityByKey(21, 26)];
				}
			}
			keyMain = 0;
			break;
		case 3:
			keyMain = keyCode;
			if (keyMain == -5) {
				handleCommand(selectCommand);
				break;
			}
			keyMain = 0;
			break;
		case 4:
			keyMain = keyCode;
			if (keyMain == -1) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = mainMenuCount - 1;
				}
			} else if (keyMain == -2) {
				menuIndex++;
				if (menuIndex > mainMenuCount - 1) {
					menuIndex = 0;
				}
			}
			if (keyMain == -5) {
				activateMainItem();
			}
			keyMain = 0;
			break;
		case 5:
			keyMain = keyCode;
			if (keyMain == -1) {
				subMenuIndex--;
				// Skip the DST options when they are inactive
				if (!currentZone.usesDstTable && subMenuIndex == 1 && prevMode == 1) {
					// Row 1 is stepped over when disabled, with the same tests as paintSubMenu: up
					// from row 2 lands on 0, down from row 0 lands on 2.
					subMenuIndex--;
				} else if ((prevMode == 2 || prevMode == 3) &&
						!currentEntry.active && subMenuIndex == 1) {
					subMenuIndex--;
				}
				if (subMenuIndex < 0) {
					subMenuIndex = subMenuCount - 1;
				}
			} else if (keyMain == -2) {
				subMenuIndex++;
				// Skip the DST options when they are inactive
				if (!currentZone.usesDstTable && subMenuIndex == 1 && prevMode == 1) {
					subMenuIndex++;
				} else if ((prevMode == 2 || prevMode == 3) &&
						!currentEntry.active && subMenuIndex == 1) {
					subMenuIndex++;
				}
				if (subMenuIndex > subMenuCount - 1) {
					subMenuIndex = 0;
				}
			}
			if (keyMain == -5) {
				activateSubItem();
			}
			keyMain = 0;
			break;
		case 6:
			keyMain = keyCode;
			if (keyMain == -1) { // Scroll up
				if (listScroll > 0) {
					listScroll--;
				}
			} else if (keyMain == -2) { // Scroll down
				// Scrolls down only while lines remain below the window.
				if (listScroll < listLength - visibleLines && listLength > visibleLines) {
					listScroll++;
				}
			} else if (keyMain == -3) { // Previous page
				if (helpPage != 1) {
					helpPage--;
					listScroll = 0;
				}
			} else if (keyMain == -4 && helpPage < 4) { // Next page
				helpPage++;
				listScroll = 0;
			}
			keyMain = 0;
			break;
		case 7:
			keyMain = keyCode;
			if (keyMain == -1) { // Scroll up
				if (textScroll > 0) {
					textScroll--;
				}
			} else if (keyMain == -2 && textScroll < textLength - visibleLines && textLength > visibleLines) {
				textScroll++;
			}
			keyMain = 0;
			break;
		case 8:
			keyMain = keyCode;
			if (keyMain == -1) {
				// Zone options: currentZone is reloaded from the band, then moved along the chain
				// to match the new optionsIndex, 0-2 band zone, 3-5 fallback, 6-8 the fallback's
				// fallback.
				if (prevMode == 1) {
					currentZone = database.entryAt(zoneIndex);
					if (optionsIndex > 0) {
						optionsIndex--;
						if (optionsIndex > 2 && optionsIndex < 6) {
							currentZone = currentZone.fallback;
						} else if (optionsIndex > 5) {
							currentZone = currentZone.fallback.fallback;
						}
					}
				} else if (optionsIndex > 0) {
					optionsIndex--;
				}
			} else if (keyMain == -2) {
				if (prevMode == 1) {
					currentZone = database.entryAt(zoneIndex);
					// Moving down past row 2 needs a fallback, else the index is held at 2; past
					// row 5 it needs a second fallback, else the index is held at 5 on the
					// fallback.
					if (optionsIndex < 8) {
						optionsIndex++;
						if (optionsIndex > 2 && optionsIndex < 6 && currentZone.fallback != null) {
							currentZone = currentZone.fallback;
						} else if (optionsIndex > 2 && currentZone.fallback == null) {
							optionsIndex = 2;
						}
						if (optionsIndex > 5 && currentZone.fallback.fallback != null) {
							currentZone = currentZone.fallback.fallback;
						} else if (optionsIndex > 5 && currentZone.fallback.fallback == null) {
							optionsIndex = 5;
							currentZone = currentZone.fallback;
						}
					} else {
						// At row 8 the index stays put and the zone stays the second fallback.
						optionsIndex = 8;
						currentZone = currentZone.fallback.fallback;
					}
				} else if (optionsIndex < 2) {
					// City options have rows 0 to 2 only.
					optionsIndex++;
				}
			}
			if (keyMain == -5) {
				toggleOption();
			}
			keyMain = 0;
			break;
		case 9:
			keyMain = keyCode;
			// Up picks row 0 and down row 1, with no wrap.
			if (keyMain == -1) {
				selectedOption = 0;
			} else if (keyMain == -2) {
				selectedOption = 1;
			}
			if (keyMain == -5) {
				setClockMode();
			}
			keyMain = 0;
			break;
		case 10:
			keyMain = keyCode;
			if (keyMain == -1) {
				// Language rows wrap at both ends of localeList, as built by the last paint.
				if (--currentIndex < 0) {
					currentIndex = clock.localeList.size() - 1;
				}
			} else if (keyMain == -2 && ++currentIndex > clock.localeList.size() - 1) {
				currentIndex = 0;
			}
			if (keyMain == -5) {
				applyLocale();
			}
			keyMain = 0;
			break;
		default:
			// Prints keyMain, not the new key code.
			System.out.println(keyMain);
			break;
		}
	}

	protected final void keyReleased(final int keyCode) {
		// Releasing key -11 backs out of any menu screen (as no on the restore text) and ends the
		// application from the globe screens.
		if (mode != 1 && mode != 2 && mode != 3) {
			if (keyCode == -11) {
				if (mode != 7) {
					commandAction(backCommand, this);
				} else {
					commandAction(noCommand, this);
				}
			}
		} else {
			keyMain = keyCode;
			if (keyMain == -11) {
				clock.terminate();
			}
		}
		keyMain = 0;
	}

	protected final void keyRepeated(int keyCode) {
		// Auto-repeat repeats the up and down moves of keyPressed on the list screens; select and
		// number keys are not handled here.
		if (mode == 2) {
			if ((keyCode == -1) || (keyCode == -2)) {
				keyMain = keyCode;
				if (keyMain == -1) {
					cityIndex--;
					if (cityIndex < 0) {
						cityIndex = cityCount - 1;
					}
				} else if (keyMain == -2) {
					cityIndex++;
					if (cityIndex > cityCount - 1) {
						cityIndex = 0;
					}
				}
				keyMain = 0;
			}
		} else if (mode == 4) {
			if ((keyCode == -1) || (keyCode == -2)) {
				keyMain = keyCode;
				if (keyMain == -1) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = mainMenuCount - 1;
					}
				} else if (keyMain == -2) {
					menuIndex++;
					if (menuIndex > mainMenuCount - 1) {
						menuIndex = 0;
					}
				}
				keyMain = 0;
			}
		} else if (mode == 5) {
			if ((keyCode == -1) || (keyCode == -2)) {
				keyMain = keyCode;
				if (keyMain == -1) {
					subMenuIndex--;
					// Skip the DST options when they are inactive
					if (!currentZone.usesDstTable && subMenuIndex == 1 && prevMode == 1) {
						subMenuIndex--;
					} else if ((prevMode == 2 || prevMode == 3) &&
							!currentEntry.active && subMenuIndex == 1) {
						subMenuIndex--;
					}
					if (subMenuIndex < 0) {
						subMenuIndex = subMenuCount - 1;
					}
				} else if (keyMain == -2) {
					subMenuIndex++;
					// Skip the DST options when they are inactive
					if (!currentZone.usesDstTable && subMenuIndex == 1 && prevMode == 1) {
						subMenuIndex++;
					} else if ((prevMode == 2 || prevMode == 3) &&
							!currentEntry.active && subMenuIndex == 1) {
						subMenuIndex++;
					}
					if (subMenuIndex > subMenuCount - 1) {
						subMenuIndex = 0;
					}
				}
				keyMain = 0;
			}
		} else if (mode == 6) {
			// In the help pages both the scroll keys and the page keys repeat.
			keyMain = keyCode;
			if (keyMain == -1) { // Scroll up
				if (listScroll > 0) {
					listScroll--;
				}
			} else if (keyMain == -2 && listScroll < listLength - visibleLines && listLength > visibleLines) {
				listScroll++;
			}
			if (keyMain == -3) { // Previous page
				if (helpPage != 1) {
					helpPage--;
				}
			} else if (keyMain == -4 && helpPage < 4) { // Next page
				helpPage++;
			}
			keyMain = 0;
		} else if (mode == 7) {
			keyMain = keyCode;
			if (keyMain == -1) { // Scroll up
				if (textScroll > 0) {
					textScroll--;
				}
			} else if (keyMain == -2 && textScroll < textLength - visibleLines && textLength > visibleLines) {
				textScroll++;
			}
			keyMain = 0;
		} else if (mode == 8) {
			// Same chain walk as keyPressed in mode 8, without applying the option.
			keyMain = keyCode;
			if (keyMain == -1) {
				if (prevMode == 1) {
					currentZone = database.entryAt(zoneIndex);
					if (optionsIndex > 0) {
						optionsIndex--;
						if (optionsIndex > 2 && optionsIndex < 6) {
							currentZone = currentZone.fallback;
						} else if (optionsIndex > 5) {
							currentZone = currentZone.fallback.fallback;
						}
					}
				} else if (optionsIndex > 0) {
					optionsIndex--;
				}
			} else if (keyMain == -2) {
				if (prevMode == 1) {
					currentZone = database.entryAt(zoneIndex);
					if (optionsIndex < 8) {
						optionsIndex++;
						if (optionsIndex > 2 && optionsIndex < 6 && currentZone.fallback != null) {
							currentZone = currentZone.fallback;
						} else if (optionsIndex > 2 && currentZone.fallback == null) {
							optionsIndex = 2;
						}
						if (optionsIndex > 5 && currentZone.fallback.fallback != null) {
							currentZone = currentZone.fallback.fallback;
						} else if (optionsIndex > 5 && currentZone.fallback.fallback == null) {
							optionsIndex = 5;
							currentZone = currentZone.fallback;
						}
					} else {
						optionsIndex = 8;
						currentZone = currentZone.fallback.fallback;
					}
				} else if (optionsIndex < 2) {
					optionsIndex++;
				}
			}
			keyMain = 0;
		} else if (mode == 10) {
			keyMain = keyCode;
			if (keyMain == -1) {
				if (--currentIndex < 0) {
					currentIndex = clock.localeList.size() - 1;
				}
			} else if (keyMain == -2 && ++currentIndex > clock.localeList.size() - 1) {
				currentIndex = 0;
			}
			keyMain = 0;
		}
	}

	/**
	 * Returns the id of a city whose name starts with the next letter of the given key.
	 */
	private int findCityByKey(int offset1, int offset2) {
		// result starts at 0, but the loop only ends after a match, so the returned value is a
		// found entry's id.
		int result = 0;
		boolean searching = true;
		// Moves to the key's next letter before searching, so repeated presses of key 2 visit A,
		// B, C in turn.
		advanceKeyIndex(offset1, offset2);
		String prefix = letterList[currentLetter] + "";
		while (searching) {
			// The scan runs backwards, so the last match kept is the lowest list index. The result
			// is the entry's id, not its list position.
			for (int m = cityCount - 1; m > -1; m--) {
				String name = ((ScheduledEntry) database.sortedEntries.elementAt(m)).getLabel();
				if (name.startsWith(prefix)) {
					result = ((ScheduledEntry) database.sortedEntries.elementAt(m)).id;
					searching = false;
				}
			}
			// The loop ends only on a match, so at least one city must start with one of the key's
			// letters.
			if (searching) {
				// No city found, try the next letter of the key
				advanceKeyIndex(offset1, offset2);
				prefix = letterList[currentLetter] + "";
			}
		}
		return result;
	}

	/**
	 * Keeps currentLetter between offset+1 and threshold-1. Inside that range it steps and wraps,
	 * so key 4 (offset 5, threshold 9) runs 6, 7, 8, 6; from any other letter, as after another
	 * key, it starts at offset+1.
	 */
	private void advanceKeyIndex(int offset, int threshold) {
		if (currentLetter > offset && currentLetter < threshold) {
			currentLetter++;
			if (currentLetter > threshold - 1) {
				currentLetter = offset + 1;
			}
		} else {
			currentLetter = offset + 1;
		}
	}

	protected final void hideNotify() {
		// A cancelled Timer cannot schedule again, so it is dropped here and showNotify makes a
		// new one.
		timerTask.cancel();
		timer.cancel();
		timerTask = null;
		timer = null;
	}

	protected final void showNotify() {
		started = true;
		// The first showing reuses the timer created with the canvas.
		if (timer == null) {
			timer = new Timer();
		}
		timerTask = new RefreshTask(this);
		// RefreshTask runs at once and then every 50 ms at a fixed rate.
		timer.scheduleAtFixedRate(timerTask, 0L, 50L);
	}

	/**
	 * Compute the width of the widest string in the array.
	 * 
	 * @param values array of strings.
	 * @param font font which will draw strings on the screen.
	 * 
	 * @return the width of the widest string.
	 */
	private static int maxStringWidth(String[] values, Font font) {
		// Returns 0 for an empty array.
		int maximumWidth = 0;
		for (int i = 0; i < values.length; ++i) {
			maximumWidth = Math.max(maximumWidth, font.stringWidth(values[i]));
		}
		return maximumWidth;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T does nothing at run time, so the original throwable is thrown as
		// it is; the RuntimeException return type only lets callers write throw rethrow(t) and is
		// never returned.
		throw (T) thrown;
	}

}
