/*
 * Shows a loading screen with a progress bar and a textured 3D globe while the WorldClock3D object
 * loads, then, once its finishedLoading flag is set, a language menu over a 3D background. The
 * constructor writes one of three sets of static Dimens layout values, chosen by canvas width, and
 * starts a RepaintLoop thread. It also loads the figures, textures, images and transforms that
 * paint and renderSplash reuse on every frame. run paces repaints, grows splashProgress and stops
 * once the clock's controller exists. Keys move selectedIndex through the locale list, Select
 * stores and saves the chosen locale and shows the controller, and showNotify swaps the commands
 * to match the loading state.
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

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// This Canvas will display a splash screen for the application. Once
// loading has finished, a language selection menu is shown.
public final class SplashCanvas extends GameCanvas implements Runnable,
		CommandListener {
	/**
	 * Loop condition for run; set true in the constructor and cleared by run itself once the
	 * clock's controller is non-null.
	 */
	private boolean running; // Animation thread indicator
	private int canvasWidth; // Phone width
	private int canvasHeight; // Phone height
	private Figure eastGlobe; // Globe figure and unit, using the East
	private Figure westGlobe; // and West coordinate systems
	private Figure optionsBackground; // Background for options
	private AffineTrans viewTrans; // Affine transformations for the Globe
	private FigureLayout globeLayout; // and the Options
	private FigureLayout optionsLayout;
	private Graphics3D renderer; // Renderer unit
	private Effect3D lightEffect; // Light-unit
	private AffineTrans globeRotation; // Affine transformations for the revolving
	private AffineTrans spinRotation; // Globe
	private AffineTrans spinCombined;
	private AffineTrans optionsRotationX; // Affine transformations for the
	private AffineTrans optionsRotationY; // background in the Options
	private AffineTrans optionsCombined;
	private int tick;
	/**
	 * Y rotation applied to both globe halves on every renderSplash call; it starts at 1024, a
	 * quarter turn in the 4096-per-turn angle units of the Micro3D API.
	 */
	public int spinAngle; // Rotation angle for the Globe
	private ActionTable optionsAction; // For the Options background transition
	private int posture; // Posture reference for the Options background
	// animation
	public int splashProgress; // Progress counter for the splash bar
	private Image splashGlobe; // Splash globe image
	private Image splashClock; // Splash clock image
	private WorldClock3D clock; // Main class reference
	/**
	 * Set to true at the end of every paint call, in both splash and menu modes.
	 */
	public boolean painted; // Paint call indicator
	private Font smallFont; // Regular font used in the canvas
	private Font selectedFont; // Selected font used in the canvas
	/**
	 * Menu row spacing comes from the default font's height, not from smallFont or selectedFont,
	 * which are the fonts the rows are actually drawn in.
	 */
	private int lineHeight; // Height of a line
	private Image currentIcon; // Current icon in the canvas
	private Image circleIcon; // Circle icon image
	private Image filledIcon; // Filled icon image
	private int selectedIndex; // Selected menu section index
	private int textColor;
	private Command backCommand; // Command reference for Back
	private Command exitCommand; // Command reference for Exit
	private Command selectCommand; // Command reference for Select
	/**
	 * Built with Dimens.frameDelay, so it must be created after the width branch below has set
	 * Dimens.
	 */
	public RepaintLoop animator; // Runnable started in its own thread
	Thread animThread;

	// Constructor
	public SplashCanvas(final WorldClock3D progenitor) {
		// false means key events are not suppressed, so keyPressed, keyRepeated and keyReleased
		// below still receive game keys.
		super(false);
		this.splashGlobe = null;
		this.splashClock = null;
		this.renderer = new Graphics3D();
		this.globeRotation = new AffineTrans();
		this.spinRotation = new AffineTrans();
		this.spinCombined = new AffineTrans();
		this.optionsRotationX = new AffineTrans();
		this.optionsRotationY = new AffineTrans();
		this.optionsCombined = new AffineTrans();
		this.painted = false;
		this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.selectedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.lineHeight = Font.getDefaultFont().getHeight();
		this.posture = 0;
		this.textColor = 0x323232;
		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();
		// Dimens fields are static, so whichever branch runs here sets the layout for every reader
		// of Dimens, and building another SplashCanvas overwrites it. Widths 176 and 240 each get
		// their own values; any other width falls to the last branch.
		if (this.canvasWidth == 176) {
			Dimens.centerOffsetX = 15;
			Dimens.centerOffsetY = 9;
			Dimens.globeScale = 335;
			Dimens.frameDelay = 70;
			Dimens.progressStep = 2;
			// Full bar width in pixels and the progress cap. renderSplash centres the bar at
			// (canvasWidth - progressMax) / 2, e.g. (176 - 86) / 2 = 45.
			Dimens.progressMax = 86;
			Dimens.barY = 149;
			Dimens.barHeight = 15;
			Dimens.barBorder = 5;
			// Each pair holds two Y offsets from barY; renderSplash draws one pair of lines per
			// shade, so the array needs at least four pairs of two values.
			Dimens.bandOffsets = new int[][] { { 8, -4 }, { 7, -3 },
					{ 6, -2 }, { 5, -1 } };
			Dimens.iconOffset = 20;
			Dimens.textOffsetY = 113;
			Dimens.viewDistance = 1100;
			Dimens.globeDistance = 700;
			Dimens.globeMargin = 7;
			Dimens.optionsDistance = 850;
			Dimens.optionsScale = new int[] { 700, 700 };
			Dimens.fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Dimens.fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Dimens.fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Dimens.fontItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
			Dimens.optionsTop = 85;
			Dimens.optionsLeft = 50;
			Dimens.optionsLineOffset = 3;
			Dimens.langTitleOffset = 0;
			Dimens.langRowOffset = 0;
			Dimens.lineLeft = 33;
			Dimens.lineRight = 134;
			Dimens.bottomLineOffset = 4;
			Dimens.optionRowOffset = 68;
			Dimens.rowSpacing = 3;
			Dimens.rowStart = 0;
			Dimens.optionWidth = 60;
			Dimens.optionHeight = 58;
			Dimens.optionOrigin = 0;
			Dimens.helpX = 65;
			Dimens.helpY = 70;
			Dimens.helpWidth = 60;
			Dimens.helpLines = 3;
			Dimens.helpOffset = 57;
			Dimens.helpSpacing = 50;
			Dimens.splashStepX = 5;
			Dimens.splashStepY = 8;
			Dimens.wideWidth = 83;
			Dimens.wideHeight = 63;
			Dimens.startIndex = 0;
			Dimens.rowHeight = 58;
			Dimens.glowWidth = 85;
			Dimens.glowX = 65;
			Dimens.glowY = 70;
			Dimens.glowZ = 65;
			Dimens.glowSize = 70;
			Dimens.shadeRadius = 87;
			Dimens.shadeSteps = 7;
			Dimens.shadeWidth = 70;
			Dimens.shadeHeight = 75;
			Dimens.shadeX = 65;
			Dimens.shadeY = 70;
			Dimens.shadeOffset = 70;
			Dimens.shadeSize = 75;
			Dimens.shadeBase = 64;
			Dimens.shadeLimit = 78;
		} else if (this.canvasWidth == 240) {
			Dimens.centerOffsetX = 15;
			Dimens.centerOffsetY = 9;
			Dimens.globeScale = 335;
			Dimens.frameDelay = 70;
			Dimens.progressStep = 2;
			// Centred start for this width: (240 - 120) / 2 = 60.
			Dimens.progressMax = 120;
			Dimens.barY = 239;
			Dimens.barHeight = 15;
			Dimens.barBorder = 5;
			Dimens.bandOffsets = new int[][] { { 8, -4 }, { 7, -3 },
					{ 6, -2 }, { 5, -1 } };
			Dimens.iconOffset = 20;
			Dimens.textOffsetY = 168;
			Dimens.viewDistance = 1550;
			Dimens.globeDistance = 950;
			Dimens.globeMargin = 8;
			Dimens.optionsDistance = 1100;
			Dimens.optionsScale = new int[] { 900, 900 };
			Dimens.fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			Dimens.fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Dimens.fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Dimens.fontItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
			Dimens.optionsTop = 100;
			Dimens.optionsLeft = 65;
			Dimens.optionsLineOffset = 7;
			Dimens.langTitleOffset = 0;
			Dimens.langRowOffset = 0;
			Dimens.lineLeft = 65;
			Dimens.lineRight = 166;
			Dimens.bottomLineOffset = 10;
			Dimens.optionRowOffset = 83;
			Dimens.rowSpacing = 7;
			Dimens.rowStart = 0;
			Dimens.optionWidth = 60;
			Dimens.optionHeight = 58;
			Dimens.optionOrigin = 5;
			Dimens.helpX = 65;
			Dimens.helpY = 70;
			Dimens.helpWidth = 75;
			Dimens.helpLines = 6;
			Dimens.helpOffset = 55;
			Dimens.helpSpacing = 46;
			Dimens.splashStepX = 5;
			Dimens.splashStepY = 8;
			Dimens.wideWidth = 83;
			Dimens.wideHeight = 77;
			Dimens.startIndex = 0;
			Dimens.rowHeight = 68;
			Dimens.glowWidth = 100;
			Dimens.glowX = 99;
			Dimens.glowY = 105;
			Dimens.glowZ = 98;
			Dimens.glowSize = 103;
			Dimens.shadeRadius = 117;
			Dimens.shadeSteps = 8;
			Dimens.shadeWidth = 99;
			Dimens.shadeHeight = 105;
			Dimens.shadeX = 98;
			Dimens.shadeY = 103;
			Dimens.shadeOffset = 91;
			Dimens.shadeSize = 96;
			Dimens.shadeBase = 104;
			Dimens.shadeLimit = 116;
		} else {
			// Fallback for any other width; a 128-pixel canvas, for example, gives a bar start of
			// (128 - 67) / 2 = 30.
			Dimens.centerOffsetX = 9;
			Dimens.centerOffsetY = 7;
			Dimens.globeScale = 195;
			Dimens.frameDelay = 60;
			Dimens.progressStep = 1;
			Dimens.progressMax = 67;
			Dimens.barY = 112;
			Dimens.barHeight = 10;
			Dimens.barBorder = 1;
			Dimens.bandOffsets = new int[][] { { 7, 0 }, { 6, 1 }, { 5, 2 },
					{ 4, 3 } };
			Dimens.iconOffset = 12;
			Dimens.textOffsetY = 105;
			Dimens.viewDistance = 800;
			Dimens.globeDistance = 600;
			Dimens.globeMargin = 6;
			Dimens.optionsDistance = 630;
			Dimens.optionsScale = new int[] { 550, 500 };
			Dimens.fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			Dimens.fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			Dimens.fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Dimens.fontItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
			Dimens.optionsTop = 75;
			Dimens.optionsLeft = 45;
			Dimens.optionsLineOffset = 1;
			Dimens.langTitleOffset = 7;
			Dimens.langRowOffset = 3;
			Dimens.lineLeft = 14;
			Dimens.lineRight = 110;
			Dimens.bottomLineOffset = 0;
			Dimens.optionRowOffset = 65;
			Dimens.rowSpacing = 4;
			Dimens.rowStart = 5;
			Dimens.optionWidth = 50;
			Dimens.optionHeight = 46;
			Dimens.optionOrigin = 0;
			Dimens.helpX = 53;
			Dimens.helpY = 58;
			Dimens.helpWidth = 52;
			Dimens.helpLines = 4;
			Dimens.helpOffset = 50;
			Dimens.helpSpacing = 46;
			Dimens.splashStepX = 5;
			Dimens.splashStepY = 6;
			Dimens.wideWidth = 53;
			Dimens.wideHeight = 53;
			Dimens.startIndex = 1;
			Dimens.rowHeight = 48;
			Dimens.glowWidth = 67;
			Dimens.glowX = 55;
			Dimens.glowY = 60;
			Dimens.glowZ = 53;
			Dimens.glowSize = 58;
			Dimens.shadeRadius = 67;
			Dimens.shadeSteps = 6;
			Dimens.shadeWidth = 55;
			Dimens.shadeHeight = 60;
			Dimens.shadeX = 53;
			Dimens.shadeY = 58;
			Dimens.shadeOffset = 56;
			Dimens.shadeSize = 61;
			Dimens.shadeBase = 54;
			Dimens.shadeLimit = 65;
		}
		// The thread is started here, before clock is assigned and before any figure or image is
		// loaded below.
		this.animator = new RepaintLoop(this, Dimens.frameDelay);
		this.animThread = new Thread(this.animator);
		this.animThread.start();
		this.clock = progenitor;
		getGraphics();
		this.splashProgress = 0;
		this.running = true;
		// An exception in the inner block skips its remaining steps. A missing west texture, for
		// example, leaves westGlobe untextured and optionsBackground and optionsAction null. The
		// rendering calls in paint and renderSplash sit in empty catch blocks, so such a failure
		// only loses the 3D part of the frame. The outer catch covers the Light and Effect3D
		// creation.
		try {
			try {
				this.eastGlobe = new Figure("/3d/hsphere_east.mbac");
				Texture globeTexture = new Texture("/texture/hsphere_east.bmp",
						true);
				this.eastGlobe.setTexture(globeTexture);
				this.westGlobe = new Figure("/3d/hsphere_west.mbac");
				Texture westTexture = new Texture("/texture/hsphere_west.bmp",
						true);
				this.westGlobe.setTexture(westTexture);
				this.optionsBackground = new Figure("/3d/gui_options_bg.mbac");
				this.optionsAction = new ActionTable(
						"/3d/gui_options_bg_in.mtra");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// A failure here is printed and leaves the splash images null; renderSplash then
				// leaves them out.
				this.splashGlobe = Image.createImage("/img/splash_globe.png");
				this.splashClock = Image.createImage("/img/splash_clock.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This single lighting effect is shared by both globe halves and the options
			// background.
			Light sunLight = new Light(new Vector3D(2, 3, 7), 0x0CCC, 0x0333);
			this.lightEffect = new Effect3D(sunLight, 0, true, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Camera at z = 2048 looking back toward negative z with +y as up; the same view transform
		// is multiplied into both the globe and the options layouts.
		this.viewTrans = new AffineTrans();
		this.viewTrans.lookAt(new Vector3D(0, 0, 2048), new Vector3D(0, 0,
				-2048), new Vector3D(0, 4096, 0));
		// The globe is centred left of and above the screen centre by the Dimens offsets, e.g. 176
		// / 2 - 15 = 73 on a 176-pixel-wide screen.
		int centerX = this.canvasWidth / 2 - Dimens.centerOffsetX;
		int centerY = canvasHeight / 2 - Dimens.centerOffsetY;
		this.tick = 0;
		this.spinAngle = 1024;
		this.globeLayout = new FigureLayout();
		this.globeLayout.setCenter(centerX, centerY);
		this.globeLayout.setScale(Dimens.globeScale, Dimens.globeScale);
		this.optionsLayout = new FigureLayout();
		this.optionsLayout.setCenter(this.canvasWidth >> 1,
				canvasHeight >> 1);
		// Both rotations are set to angle 0, so optionsCombined carries no rotation and the
		// background uses the view transform alone.
		this.optionsRotationX.setRotationX(0);
		this.optionsRotationY.setRotationY(0);
		this.optionsCombined.mul(this.optionsRotationX,
				this.optionsRotationY);
		// optionsRotationX is reused to hold the product. The product must be taken after
		// optionsCombined is built, because this overwrites one of its inputs.
		this.optionsRotationX.mul(this.viewTrans, this.optionsCombined);
		this.optionsLayout.setAffineTrans(this.optionsRotationX);
		this.optionsLayout.setScale(Dimens.optionsScale[0],
				Dimens.optionsScale[1]);
		// A fixed frame of action 0. Nothing in this class changes it, so the background is drawn
		// in a single pose. If its figure or action failed to load, the menu is drawn without it.
		this.posture = 0xCDB66;
		// Guards against the figure or action having failed to load in the try block above.
		if (this.optionsBackground != null && this.optionsAction != null) {
			this.optionsBackground.setPosture(this.optionsAction, 0, this.posture);
		}
		try {
			this.circleIcon = Image.createImage("/img/circle.png");
			this.filledIcon = Image.createImage("/img/filledCircle.png");
		} catch (IOException io) {
			io.printStackTrace();
		}
		this.selectedIndex = 0;
		progenitor.useDefaultLocale = false;
		setCommandListener(this);
	}

	// Animation Thread run-function, as defined by the Runnable
	// interface. Update the progress bar, and while waiting for initialization
	// to complete, display the splash. When initialization is complete, set
	// running to false, and fire a repaint
	public final void run() {
		// Sleeps frameDelay minus the time spent in repaint, with a floor of 5 ms. With frameDelay
		// 70, a 10 ms repaint gives 60 ms of sleep, while a 68 ms repaint gives 2, which is raised
		// to 5.
		int sleepTime;
		while (this.running) {
			long start = System.currentTimeMillis();
			repaint();
			long end = System.currentTimeMillis();
			if ((sleepTime = Dimens.frameDelay
					- (int) (end - start)) < 5) {
				sleepTime = 5;
			}
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On the 176-pixel layout the bar grows 2 px per frame, so it reaches 86 after 43
			// frames and then stays clamped.
			this.splashProgress = this.splashProgress
					+ Dimens.progressStep;
			if (this.splashProgress >= Dimens.progressMax) {
				this.splashProgress = Dimens.progressMax;
			}
			// Completion depends only on the controller existing, not on the bar being full. The
			// bar jumps to full, one last repaint is queued, and the loop ends after this pass.
			if (this.clock.controller != null) {
				this.splashProgress = Dimens.progressMax;
				repaint();
				this.running = false;
			}
		}
	}

	// Check for general key releases
	protected final void keyReleased(final int keyReleased) {
		// Key code -11 triggers the exit path. Before loading ends, exitCommand is still null, and
		// a null command equals the null field in commandAction, so this key still exits the app.
		if (keyReleased == -11) {
			commandAction(this.exitCommand, this);
		}
	}

	// Check for repeated keys
	protected final void keyRepeated(final int keyPressed) {
		// Repeats act as fresh presses, so holding a key keeps moving the selection.
		keyPressed(keyPressed);
	}

	// Check for general key presses
	protected final void keyPressed(final int keyPressed) {
		// Until loading finishes, key presses change nothing and only trigger a repaint.
		if (this.clock.finishedLoading) {
			// -1 moves up and -2 moves down, wrapping at both ends. The bound comes from
			// localeCodes, which commandAction indexes with selectedIndex, while paint draws
			// languageNames, so both arrays must be the same length.
			if (keyPressed == -1) {
				this.selectedIndex = this.selectedIndex - 1;
				if (this.selectedIndex < 0) {
					this.selectedIndex = TextResources.localeCodes.length - 1;
				}
			} else if (keyPressed == -2) {
				this.selectedIndex = this.selectedIndex + 1;
				if (this.selectedIndex > TextResources.localeCodes.length - 1) {
					this.selectedIndex = 0;
				}
			}
			// Key code -5 acts exactly like the Select command.
			if (keyPressed == -5) {
				commandAction(this.selectCommand, this);
			}
		}
		repaint();
	}

	// Drawing function, during loading, display the globe. After
	// loading has finished, display options menu
	public final void paint(final Graphics g) {
		// The menu is drawn on top of a full splash frame, so the globe and progress bar remain
		// behind the options background.
		if (this.clock.finishedLoading) {
			renderSplash(g);
			try {
				this.renderer.bind(g);
				this.renderer.renderFigure(this.optionsBackground, 0, 0,
						this.optionsLayout, this.lightEffect);
				this.renderer.flush();
				this.renderer.release(g);
			} catch (Exception e) {
			}
			// The title sits one line below menuTop, the divider two lines plus 10 px below it,
			// and item i at (i + 3) lines, since row is 3.
			int menuTop = this.canvasHeight / 2 - Dimens.optionsTop;
			int left = this.canvasWidth / 2 - Dimens.optionsLeft;
			int offsetTop = menuTop + Dimens.optionsLineOffset;
			int row = 3;
			g.setFont(this.smallFont);
			g.setColor(this.textColor);
			g.drawString("Language", this.canvasWidth / 2,
					1 * this.lineHeight + menuTop + Dimens.langTitleOffset,
					Graphics.TOP | Graphics.HCENTER);
			g.drawLine(Dimens.lineLeft, 2 * this.lineHeight + menuTop
					+ 10, Dimens.lineRight, 2
					* this.lineHeight + menuTop + 10);
			// Item 0 always gets the filled icon and the rest the circle, whatever the selection.
			// The selected row differs only by white text, selectedFont, the < > markers and a
			// 1-pixel shift up and left.
			for (int i = 0; i < TextResources.languageNames.length; i++) {
				String line = TextResources.languageNames[i];
				if (i == 0) {
					this.currentIcon = this.filledIcon;
				} else {
					this.currentIcon = this.circleIcon;
				}
				if (this.selectedIndex == i) {
					g.setColor(0x0FFFFFF);
					g.setFont(this.selectedFont);
					g.drawImage(this.currentIcon, left, offsetTop
							+ this.lineHeight * (i + row), Graphics.TOP
							| Graphics.HCENTER);
					g.drawString("< " + line + " >", this.canvasWidth / 2 - 1,
							(i + row) * this.lineHeight - 1 + menuTop
									- Dimens.langRowOffset,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.setFont(this.smallFont);
					g.setColor(this.textColor);
					g.drawImage(this.currentIcon, left, offsetTop
							+ this.lineHeight * (i + row), Graphics.TOP
							| Graphics.HCENTER);
					g.drawString(line, this.canvasWidth / 2, (i + row)
							* this.lineHeight + menuTop - Dimens.langRowOffset,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			g.setColor(this.textColor);
			// The bottom divider sits eight lines below menuTop plus bottomLineOffset, so it lies
			// below the items only while there are at most five languages.
			g.drawLine(Dimens.lineLeft,
					Dimens.bottomLineOffset + 8
							* this.lineHeight + menuTop, Dimens.lineRight,
					Dimens.bottomLineOffset + 8
							* this.lineHeight + menuTop);
		} else {
			renderSplash(g);
		}
		this.painted = true;
	}

	// Draw the splash (called from paint-function)
	private void renderSplash(final Graphics g) {
		// paint can run from another thread than run, so the cap is re-applied here before the
		// value sets line lengths.
		if (this.splashProgress >= Dimens.progressMax) {
			this.splashProgress = Dimens.progressMax;
		}
		g.setColor(0x02, 0x20, 0x37);
		g.fillRect(0, 0, this.canvasWidth, canvasHeight);
		if (this.splashGlobe != null) {
			g
					.drawImage(this.splashGlobe, this.canvasWidth / 2,
							canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
		g.setColor(0x02, 0x20, 0x9B);
		int startX = (this.canvasWidth - Dimens.progressMax) / 2;
		int startY = Dimens.barY;
		g.setColor(0, 0, 0);
		// Black backing box 3 px wider than the bar, starting 1 px left of it and barBorder above
		// barY; on the 176 layout this is fillRect(45 - 1, 149 - 5, 89, 15).
		g.fillRect(startX - 1, startY - Dimens.barBorder,
				Dimens.progressMax + 3, Dimens.barHeight);
		g.setColor(0x02, 0x20, 0x55);
		// Four shades of blue, each drawn as two horizontal lines at barY plus one offset pair,
		// all running from startX to startX + splashProgress.
		g.drawLine(startX, startY + Dimens.bandOffsets[0][0], startX
				+ this.splashProgress, startY + Dimens.bandOffsets[0][0]);
		g.drawLine(startX, startY + Dimens.bandOffsets[0][1], startX
				+ this.splashProgress, startY + Dimens.bandOffsets[0][1]);
		g.setColor(0x02, 0x20, 0x73);
		g.drawLine(startX, startY + Dimens.bandOffsets[1][0], startX
				+ this.splashProgress, startY + Dimens.bandOffsets[1][0]);
		g.drawLine(startX, startY + Dimens.bandOffsets[1][1], startX
				+ this.splashProgress, startY + Dimens.bandOffsets[1][1]);
		g.setColor(0x02, 0x20, 0x87);
		g.drawLine(startX, startY + Dimens.bandOffsets[2][0], startX
				+ this.splashProgress, startY + Dimens.bandOffsets[2][0]);
		g.drawLine(startX, startY + Dimens.bandOffsets[2][1], startX
				+ this.splashProgress, startY + Dimens.bandOffsets[2][1]);
		g.setColor(0x02, 0x20, 0x91);
		g.drawLine(startX, startY + Dimens.bandOffsets[3][0], startX
				+ this.splashProgress, startY + Dimens.bandOffsets[3][0]);
		g.drawLine(startX, startY + Dimens.bandOffsets[3][1], startX
				+ this.splashProgress, startY + Dimens.bandOffsets[3][1]);
		g.setColor(0x02, 0x20, 0x9B);
		// The solid core is progress + 1 wide, so a one-pixel column shows even at zero progress.
		g.fillRect(startX, startY, this.splashProgress + 1, 5);
		// Rebuilt on every frame from spinAngle: globeRotation is set to no rotation, combined
		// with the spin, then reused to hold viewTrans times that result before it becomes the
		// layout transform.
		this.spinRotation.setRotationY(this.spinAngle);
		this.globeRotation.setRotationY(0);
		this.spinCombined
				.mul(this.globeRotation, this.spinRotation);
		this.globeRotation.mul(this.viewTrans, this.spinCombined);
		this.globeLayout.setAffineTrans(this.globeRotation);
		try {
			this.renderer.bind(g);
			// Both hemispheres share one layout and light, so they stay aligned as one globe.
			this.renderer.renderFigure(this.eastGlobe, 0, 0, this.globeLayout,
					this.lightEffect);
			this.renderer.renderFigure(this.westGlobe, 0, 0, this.globeLayout,
					this.lightEffect);
			this.renderer.flush();
			this.renderer.release(g);
		} catch (Exception e) {
		}
		if (this.splashClock != null) {
			g.drawImage(this.splashClock, this.canvasWidth / 2
					+ Dimens.iconOffset, canvasHeight / 2
					- Dimens.iconOffset, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * These fields may still be null before showNotify creates them. MIDP ignores
	 * removeCommand(null), but MicroEmulator throws, so the null ones are passed over.
	 */
	private void clearCommands() {
		if (this.backCommand != null) {
			removeCommand(this.backCommand);
		}
		if (this.exitCommand != null) {
			removeCommand(this.exitCommand);
		}
		if (this.selectCommand != null) {
			removeCommand(this.selectCommand);
		}
	}

	// Command actions (Interface CommandListener)
	public final void commandAction(final Command c, final Displayable d) {
		// Commands from any other Displayable are ignored.
		if (d == this) {
			if (c == this.backCommand || c == this.exitCommand) {
				this.clock.exitApp();
			} else if (c == this.selectCommand) {
				// After a language is chosen, Exit is the only command left on this canvas.
				clearCommands();
				addCommand(this.exitCommand);
				try {
					// selectedIndex must be a valid index into localeCodes, which keyPressed
					// ensures. Resetting finishedLoading sends paint and keyPressed back to splash
					// mode if this canvas is shown again.
					this.clock.currentLocale = TextResources.localeCodes[this.selectedIndex];
					this.clock.needsSetup = false;
					this.clock.finishedLoading = false;
					// With a controller, the locale is applied at once and the controller is
					// released from busy. Without one, the index goes to WorldCanvas.currentIndex
					// and useDefaultLocale is set.
					if (this.clock.controller != null) {
						this.clock.currentIndex = this.selectedIndex;
						this.clock.controller.setLocale(this.selectedIndex);
						this.clock.controller.busy = false;
					} else {
						System.out
								.println("SplashScreen.setLangChoice: "
										+ this.selectedIndex);
						this.clock.useDefaultLocale = true;
						this.clock.currentIndex = this.selectedIndex;
						WorldCanvas.currentIndex = this.selectedIndex;
					}
					// Both branches end by saving the locale and showing the controller; an
					// exception anywhere in this block is only printed.
					this.clock.saveLocale();
					this.clock.showController();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Show menu options depending on the loader status, i.e. if the
	// resources have finished loading, display Select and Exit, otherwise
	// display a back command.
	protected final void showNotify() {
		// Removing first keeps repeated shows from stacking duplicate commands. The command
		// objects are created once and reused, so the identity checks in commandAction keep
		// matching.
		clearCommands();
		if (this.clock.finishedLoading) {
			if (this.exitCommand == null) {
				this.exitCommand = new Command("Exit", Command.BACK,
						1);
			}
			if (this.selectCommand == null) {
				this.selectCommand = new Command("Select", Command.OK,
						1);
			}
			addCommand(this.selectCommand);
			addCommand(this.exitCommand);
		} else {
			// readSavedLocale must return a decimal integer string. parseInt throws
			// NumberFormatException otherwise, and nothing here catches it.
			int storedIndex = Integer.parseInt(this.clock.readSavedLocale());
			this.clock.currentLocale = this.clock.getLocale(storedIndex);
			// The Back label comes from backLabels on the first show only. Later language
			// changes do not relabel it.
			if (this.backCommand == null) {
				this.backCommand = new Command(
						(TextResources.backLabels[this.clock
								.getCurrentIndex()]), Command.BACK,
						2);
			}
			// Before loading ends, Back is the only command offered; in commandAction it exits the
			// app just like Exit.
			addCommand(this.backCommand);
		}
	}
}
