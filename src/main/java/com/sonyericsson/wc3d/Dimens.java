package com.sonyericsson.wc3d;

import javax.microedition.lcdui.Font;

/**
 * Layout constants shared by the canvases. The fields without a value are set by the SplashCanvas
 * constructor for the screen width before anything reads them; the constants are fitted to a 176 x
 * 176 canvas. Offsets named Top are subtracted from half the screen height.
 */
public final class Dimens {
	// Splash screen
	public static int centerOffsetX;
	public static int centerOffsetY;
	public static int globeScale;
	public static int frameDelay;
	public static int progressStep;
	public static int progressMax;
	public static int barY;
	public static int barHeight;
	public static int barBorder;
	public static int[][] bandOffsets;
	public static int iconOffset;
	public static int textOffsetY;
	public static int viewDistance;
	public static int globeDistance;
	public static int globeMargin;
	public static int optionsDistance;
	public static int[] optionsScale;

	// Fonts: large for the selected row, medium for standby, small for the menus, italic for rows
	// that can't be chosen
	public static Font fontLarge;
	public static Font fontMedium;
	public static Font fontSmall;
	public static Font fontItalic;

	// Language menu, on the splash and in the settings; optionsTop also places the DST options
	public static int optionsTop;
	public static int optionsLeft;
	public static int optionsLineOffset;
	public static int langTitleOffset;
	public static int langRowOffset;
	public static int lineLeft;
	public static int lineRight;
	public static int bottomLineOffset;

	public static int optionRowOffset;
	public static int rowSpacing;
	public static int rowStart;
	public static int optionWidth;
	public static int optionHeight;
	public static int optionOrigin;
	public static int helpX;
	public static int helpY;
	public static int helpWidth;
	/**
	 * Lines of a help page or of the confirmation text shown at once.
	 */
	public static int helpLines;
	public static int helpOffset;
	public static int helpSpacing;
	public static int splashStepX;
	public static int splashStepY;
	public static int wideWidth;
	public static int wideHeight;
	public static int startIndex;
	public static int rowHeight;
	public static int glowWidth;
	public static int glowX;
	public static int glowY;
	public static int glowZ;
	public static int glowSize;
	public static int shadeRadius;
	public static int shadeSteps;
	public static int shadeWidth;
	public static int shadeHeight;
	public static int shadeX;
	public static int shadeY;
	public static int shadeOffset;
	public static int shadeSize;
	public static int shadeBase;
	public static int shadeLimit;

	// Globe zoom, changed in steps of 50
	public static final int minZoom = 200;
	public static final int maxZoom = 600;
	public static final int initialZoom = 350;

	// Width that page entries are wrapped to
	public static final int lineWidth = 150;

	// City list; its top is subtracted from half the screen width
	public static final int cityListItems = 8;
	public static final int cityListTop = 91;

	// Main menu and settings menu
	public static final int mainMenuTop = 45;
	public static final int mainMenuSelectedOffset = 1;
	public static final int subMenuTop = 38;

	// Clock type
	public static final int clockTypeTop = 44;
	public static final int clockTypeIconTop = 2;
	public static final int clockTypeLineLeft = 60;
	public static final int clockTypeLineRight = 60;
	public static final int clockTypeRadioOffset = 6;

	// DST options, below optionsTop; the arrows sit at the top and the bottom of the screen
	public static final int optionsIconTop = 2;
	public static final int optionsTitleOffset = 4;
	public static final int optionsLineLeft = 60;
	public static final int optionsLineRight = 60;
	public static final int optionsRadioOffset = 6;
	public static final int optionsArrowBase = 80;
	public static final int optionsArrowTip = 85;

	// Help pages
	public static final int helpTop = 36;
	public static final int helpUpArrowBase = 28;
	public static final int helpUpArrowTip = 34;
	public static final int helpDownArrowBase = 24;
	public static final int helpDownArrowTip = 30;
	public static final int helpSideArrowBase = 80;
	public static final int helpSideArrowTip = 86;
	public static final int pageNumberX = 0;
	public static final int pageNumberY = 60;

	// Restore defaults confirmation text
	public static final int confirmTop = 36;
	public static final int confirmUpArrowBase = 28;
	public static final int confirmUpArrowTip = 34;
	public static final int confirmDownArrowBase = 24;
	public static final int confirmDownArrowTip = 30;
}
