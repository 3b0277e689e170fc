/*
 * Loads localized text from UTF-8 resources and holds fixed integer tables for the rest of the
 * program. loadLanguages fills the static localeCodes, languageNames and backLabels arrays from
 * languages.txt, choosing a two- or five-language layout from the numLocales app property.
 * loadPages reads one text file per vector element, stores each file's non-empty lines by position
 * in pageText, and pre-wraps five fixed entries per file into line arrays with wrapToWidth.
 * setLanguage picks the pageText row that getKeyedString, getPageString and wrapPageEntry read, so
 * loadPages must run before those getters. The remaining static arrays (layoutTable,
 * transitionTables, zoneTables, zoneIds) are public and are handed out by reference, not copied.
 */
package com.sonyericsson.wc3d;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Instance fields hold the loaded pages and the wrapped help text, while the language arrays and
 * all integer tables are static and so are shared by every instance.
 */
public final class TextResources {

    /**
     * One row per page file with 251 slots each; slot n holds the n-th non-empty line of that
     * file, and slots past the file's last line stay null, so a file may have at most 251
     * non-empty lines.
     */
    private String[][] pageText;
    /**
     * Element i names resource "/" + name + ".txt"; its position decides which pageText row, and
     * so which currentPage value, shows that file.
     */
    private Vector pageFiles;
    /**
     * Set from the vector's size in loadPages and used to size every per-page array.
     */
    private int pageCount;

    /**
     * Row index into pageText for the getters, set by setLanguage without a range check; an index
     * with no loaded row makes the getters print a trace and return null.
     */
    public int currentPage;

    /**
     * Only wrapToWidth measures with this font; wrapPageEntry uses Dimens.fontMedium, so the same text
     * can break differently in the two methods.
     */
    private static final Font textFont =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Maps a small key (0 to 11) to a slot in a pageText row; filled by the static block below and
     * read only by getKeyedString.
     */
    private static int[] keyOffsets;

    /**
     * Copied from Dimens.lineWidth when the instance is built, so a later change to that value
     * does not reach an existing instance.
     */
    private final int wrapWidth = Dimens.lineWidth;

    // filled from languages.txt
    public static String[] localeCodes;
    public static String[] languageNames;
    /**
     * Parallel to localeCodes and languageNames: element i of each array belongs to the same
     * language, and all three have length 2 or 5.
     */
    public static String[] backLabels;

    /**
     * Indexed by page; each row holds the wrapped lines of slot 233 of that page, built once in
     * loadPageText.
     */
    public String[][] restoreText;
    /**
     * These four rows hold the wrapped lines of slots 224, 226, 227 and 228 in that order; slot
     * 225 is not wrapped here.
     */
    public String[][] helpPage1;
    public String[][] helpPage2;
    public String[][] helpPage3;
    public String[][] helpPage4;

    public boolean twelveHourClock;

    /**
     * Returns the shared array itself, so a caller writing into it changes it for every later
     * caller; an index outside 0 to 30 prints a trace and returns null.
     */
    public static int[] getTransitionTable(int index) {
        try {
            return transitionTables[index];
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces all page data on every call: each per-page array is reallocated to the vector's
     * size before any file is read, so earlier rows are dropped. An empty vector leaves zero rows,
     * and every getter then returns null.
     */
    public final void loadPages(Vector pageFiles) {
        this.pageFiles = pageFiles;
        this.pageCount = pageFiles.size();
        this.restoreText = new String[this.pageCount][];
        this.helpPage1 = new String[this.pageCount][];
        this.helpPage2 = new String[this.pageCount][];
        this.helpPage3 = new String[this.pageCount][];
        this.helpPage4 = new String[this.pageCount][];
        // The 251 here must stay equal to the bound tested in getPageString, which turns higher
        // keys into an empty string.
        this.pageText = new String[this.pageCount][251];

        // Files are read in vector order; loadPageText relies on the rows allocated just above.
        for (int i = 0; i < this.pageCount; i++) {
            loadPageText(i);
        }
    }

    public final void setLanguage(int language) {
        this.currentPage = language;
    }

    /**
     * Reads resource pageFiles[id] in full, splits it into lines in pageText[id], then wraps the
     * five help entries for that page. Needs the arrays from loadPages; a read failure is printed
     * and the method carries on with whatever was buffered.
     */
    public final void loadPageText(int id) {
        StringBuffer sb = new StringBuffer();
        try {
            // The leading "/" makes the lookup absolute from the classpath root; StringBuffer's
            // class only serves as the handle for getResourceAsStream.
            InputStream is = sb.getClass().getResourceAsStream("/" + this.pageFiles.elementAt(id) + ".txt");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            // A one-char buffer, so each read adds at most one character to sb.
            char[] data = new char[1];
            int read = 0;
            while (read != -1) {
                read = isr.read(data, 0, data.length);
                sb.append(data);
            }
            isr.close();
            System.out.println("Read " + read + " bytes");
        } catch (Exception ex) {
            System.out.println(ex);
        }

        // every non-empty line becomes one entry
        String s = new String(sb);
        sb = new StringBuffer();
        int pos = 0;
        for (int i = 0; i < s.length(); i++) {
            char c;
            if (((c = s.charAt(i)) == '\n') || (c == '\r')) {
                if (sb.length() != 0) {
                    String line = new String(sb);
                    this.pageText[id][pos] = line;
                    sb = new StringBuffer();
                    pos++;
                }
            } else sb.append(c);
        }
        // These slots are wrapped for every page at load time, whatever currentPage is, using
        // textFont through wrapToWidth.
        this.restoreText[id] = wrapToWidth(this.pageText[id][233]);
        this.helpPage1[id] = wrapToWidth(this.pageText[id][224]);
        this.helpPage2[id] = wrapToWidth(this.pageText[id][226]);
        this.helpPage3[id] = wrapToWidth(this.pageText[id][227]);
        this.helpPage4[id] = wrapToWidth(this.pageText[id][228]);
        System.out.println(this.helpPage2[id][0]);
    }

    /**
     * Two-step lookup: key to slot via keyOffsets, then slot to text in the current row. Key 0
     * reads slot 80 and key 3 reads slot 16; a key outside 0 to 11 or a row that was never loaded
     * prints a trace and returns null.
     */
    public final String getKeyedString(int key) {
        try {
            return this.pageText[this.currentPage][keyOffsets[key]];
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // word-wraps a page entry to wrapWidth using the shared font; lines are trimmed
    public final String[] wrapPageEntry(int key) {
        // This is Dimens.fontMedium rather than textFont, so a line filled here can differ from
        // one filled by wrapToWidth.
        Font f = Dimens.fontMedium;

        try {
            // A key with no stored line gives null here, and the indexOf below then throws into
            // the catch, so the method returns null.
            String text = this.pageText[this.currentPage][key];
            Vector stringParts = new Vector();
            Vector resultsDummy = new Vector();
            String separator = " ";
            String currLine = "";
            int currLinePartsIndex = 0;
            boolean lastPartMoved = true;
            String tmpStringPart = null;

            int endTagPos = 0;
            int posPointer = 0;

            // Splits on single spaces only: "ab cd" gives "ab" and "cd", two spaces in a row give
            // an empty part, and text with no space stays one part, unlike wrapToWidth, which
            // splits such text per character.
            while (endTagPos != -1) {
                endTagPos = text.indexOf(separator, posPointer);
                if (endTagPos != -1) {
                    stringParts.addElement(text.substring(posPointer, endTagPos));
                    posPointer = endTagPos + 1;
                } else {
                    stringParts.addElement(text.substring(posPointer, text.length()));
                }
            }

            // Greedy fill: each part joins currLine if the joined text fits, otherwise the line is
            // emitted or the part is cut. Empty text gives one part "" and returns a single empty
            // line.
            while (currLinePartsIndex < stringParts.size()) {
                tmpStringPart = currLine + stringParts.elementAt(currLinePartsIndex);

                // Width is measured without the separator that would follow the part, so a line
                // can reach exactly wrapWidth before its trailing space is added.
                if (f.stringWidth(tmpStringPart) <= wrapWidth) {
                    currLine = currLine + stringParts.elementAt(currLinePartsIndex) + separator;
                    lastPartMoved = false;
                } else {
                    // lastPartMoved is true at the start, after a line is emitted and after a
                    // carry-over, and false once a part has been appended. While it is true and
                    // no carried tail waits in currLine, a part that doesn't fit is cut instead
                    // of starting a new line; a carried tail is emitted first like any line.
                    if (lastPartMoved && currLine.length() == 0) {
                        // a single word wider than the line: cut it and carry the tail over
                        String subStringPart = (String) stringParts.elementAt(currLinePartsIndex);
                        // cutCharNum starts at 1 and grows by one per removed character, so the
                        // tail length is cutCharNum - 1. If "abcdefg" is too wide and "abcde"
                        // fits, two characters go, cutCharNum ends at 3, and the tail is
                        // substring(5, 7) = "fg".
                        int cutCharNum = 1;
                        while (f.stringWidth(subStringPart) > wrapWidth) {
                            subStringPart = subStringPart.substring(0, subStringPart.length() - 1);
                            cutCharNum++;
                        }
                        resultsDummy.addElement(subStringPart);

                        String laststr = (String) stringParts.elementAt(currLinePartsIndex);
                        // The tail seeds the next line with a trailing separator; since currLine
                        // is then non-empty, a following part that does not fit emits the tail as
                        // its own line instead of being cut.
                        currLine = laststr.substring(laststr.length() - (cutCharNum - 1), laststr.length()) + separator;

                    } else {
                        // Emitting the line and stepping the index back makes the next pass retry
                        // the same part on an empty line.
                        resultsDummy.addElement(currLine);
                        currLine = "";
                        currLinePartsIndex--;
                    }
                    lastPartMoved = true;
                }
                // Flushes the last line only when the last part has been placed; if that part was
                // just pushed back, the index is one lower here, so the flush waits for the retry
                // pass.
                if (currLinePartsIndex == stringParts.size() - 1) {
                    resultsDummy.addElement(currLine);
                }
                currLinePartsIndex++;
            }

            String[] results = new String[resultsDummy.size()];
            for (int i = 0; i < resultsDummy.size(); i++) {
                // trim removes the separator each line ends with, along with any leading spaces
                // from empty parts.
                results[i] = ((String) resultsDummy.elementAt(i)).trim();
            }

            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the static array directly, so loadLanguages must run first; an index outside the
     * loaded range throws.
     */
    public static String getLanguageName(int index) {
        return TextResources.languageNames[index];
    }

    // word-wraps text to wrapWidth; text without spaces is split per character
    private String[] wrapToWidth(String text) {
        try {
            Vector stringParts = new Vector();
            Vector resultsDummy = new Vector();
            String separator = " ";
            String currLine = "";
            int currLinePartsIndex = 0;
            boolean lastPartMoved = true;
            String tmpStringPart = null;

            int endTagPos = 0;
            int posPointer = 0;

            if (text == null)
                System.out.println("Null");

            // Text with at least one space is split into words exactly as in wrapPageEntry; text
            // with none becomes one part per character, so it can break between any two
            // characters.
            if (text.indexOf(separator) != -1) {
                while (endTagPos != -1) {
                    endTagPos = text.indexOf(separator, posPointer);
                    if (endTagPos != -1) {
                        stringParts.addElement(text.substring(posPointer, endTagPos));
                        posPointer = endTagPos + 1;
                    } else {
                        stringParts.addElement(text.substring(posPointer, text.length()));
                    }
                }
            } else {
                for (int i = 0; i < text.length(); i++) {
                    stringParts.addElement(text.substring(i, i + 1));
                }
            }

            currLinePartsIndex = 0;

            while (currLinePartsIndex < stringParts.size()) {
                tmpStringPart = currLine + stringParts.elementAt(currLinePartsIndex);

                // Uses textFont; the fill, cut and carry-over steps below work as in
                // wrapPageEntry.
                if (textFont.stringWidth(tmpStringPart) <= wrapWidth) {
                    currLine = currLine + stringParts.elementAt(currLinePartsIndex) + separator;
                    lastPartMoved = false;
                } else {
                    if (lastPartMoved && currLine.length() == 0) {
                        String subStringPart = (String) stringParts.elementAt(currLinePartsIndex);
                        int cutCharNum = 1;
                        while (textFont.stringWidth(subStringPart) > wrapWidth) {
                            subStringPart = subStringPart.substring(0, subStringPart.length() - 1);
                            cutCharNum++;
                        }
                        resultsDummy.addElement(subStringPart);

                        String laststr = (String) stringParts.elementAt(currLinePartsIndex);
                        currLine = laststr.substring(laststr.length() - (cutCharNum - 1), laststr.length()) + separator;

                    } else {
                        resultsDummy.addElement(currLine);
                        currLine = "";
                        currLinePartsIndex--;
                    }
                    lastPartMoved = true;
                }
                if (currLinePartsIndex == stringParts.size() - 1) {
                    resultsDummy.addElement(currLine);
                }
                currLinePartsIndex++;
            }

            String[] results = new String[resultsDummy.size()];
            for (int i = 0; i < resultsDummy.size(); i++) {
                // Unlike wrapPageEntry, lines are not trimmed, so each one stored in restoreText
                // and the help rows keeps its trailing separator.
                results[i] = (String) resultsDummy.elementAt(i);
            }

            // Asks the VM to collect the temporary vectors and strings built above before the
            // result is returned.
            System.gc();
            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keys of 251 and above return "" because they lie past the row's capacity; a key below that
     * whose slot was never filled returns null with no trace, and a negative key or an unloaded
     * row prints a trace and returns null.
     */
    public final String getPageString(int key) {
        try {
            if (key >= 251) {
                return "";
            }
            return this.pageText[this.currentPage][key];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads languages.txt like loadPageText and splits it the same way into at most 20 lines, then
     * deals the lines out by the numLocales app property. The property must be present: a null
     * value makes equals throw out of this method. Read errors are ignored, which leaves every
     * array entry null.
     */
    public static void loadLanguages(WorldClock3D app) {
        StringBuffer sb = new StringBuffer();
        // Holds 20 lines; a 21st non-empty line throws ArrayIndexOutOfBoundsException out of this
        // method, because the split loop is outside the try.
        String[] languages = new String[20];
        try {
            InputStream is = sb.getClass().getResourceAsStream("/languages.txt");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            char[] data = new char[1];
            int read = 0;
            while (read != -1) {
                read = isr.read(data, 0, data.length);
                sb.append(data);
            }
            isr.close();
        } catch (Exception ex) {
        }

        String s = new String(sb);
        sb = new StringBuffer();
        int pos = 0;
        for (int i = 0; i < s.length(); i++) {
            char c;
            if (((c = s.charAt(i)) == '\n') || (c == '\r')) {
                if (sb.length() != 0) {
                    String line = new String(sb);
                    languages[pos] = line;
                    sb = new StringBuffer();
                    pos++;
                }
            } else sb.append(c);
        }

        String numLocales = app.getAppProperty("numLocales");
        if (numLocales.equals("2")) {
            localeCodes = new String[]{languages[0], languages[1]};
            languageNames = new String[]{languages[2], languages[3]};
            backLabels = new String[]{languages[4], languages[5]};
        } else {
            localeCodes = new String[5];
            languageNames = new String[5];
            backLabels = new String[5];
            for (int i = 0; i < 5; i++) {
                localeCodes[i] = languages[i];
                languageNames[i] = languages[(i + 5)];
                backLabels[i] = languages[(i + 10)];
            }
        }
    }

    /**
     * Each layoutRecord holds eight ints, and its last value equals its own position in
     * layoutTable (record 0 ends in 0, record 92 in 92). The first column is not sorted: records
     * 75 and 76 start with 151 and 150, and records 84 and 85 with 242 and 241.
     */
    private static int[] layoutRecord0 = {11, 0, 0, -1, 2048, 608, 0, 0};

    private static int[] layoutRecord1 = {14, 1, 1, -1, 336, 336, 0, 1};

    private static int[] layoutRecord2 = {15, 1, 1, -1, 2400, 560, 0, 2};

    private static int[] layoutRecord3 = {19, 1, 1, -1, 2304, 576, 0, 3};

    private static int[] layoutRecord4 = {20, 1, 1, -1, 4032, 1432, 0, 4};

    private static int[] layoutRecord5 = {25, 1, 1, -1, 1712, 608, 0, 5};

    private static int[] layoutRecord6 = {27, 1, 1, 5, 2560, 648, 0, 6};

    private static int[] layoutRecord7 = {28, 1, 1, -1, 2592, 560, 0, 7};

    private static int[] layoutRecord8 = {29, 0, 0, -1, 3168, 856, 0, 8};

    private static int[] layoutRecord9 = {30, 0, 0, -1, 3344, 560, 0, 9};

    private static int[] layoutRecord10 = {31, 1, 1, -1, 2176, 440, 0, 10};

    private static int[] layoutRecord11 = {32, 0, 0, -1, 1168, 976, 0, 11};

    private static int[] layoutRecord12 = {33, 1, 1, -1, 1232, 544, 0, 12};

    private static int[] layoutRecord13 = {34, 0, 0, -1, 1376, 1408, 0, 13};

    private static int[] layoutRecord14 = {35, 1, 1, 2, 2384, 672, 0, 14};

    private static int[] layoutRecord15 = {36, 0, 0, -1, 3040, 768, 0, 15};

    private static int[] layoutRecord16 = {37, 1, 1, -1, 3712, 1408, 0, 16};

    private static int[] layoutRecord17 = {38, 0, 0, -1, 2272, 1408, 0, 17};

    private static int[] layoutRecord18 = {39, 0, 0, -1, 1280, 904, 0, 18};

    private static int[] layoutRecord19 = {40, 0, 0, -1, 1968, 632, 0, 19};

    private static int[] layoutRecord20 = {42, 1, 1, -1, 1040, 544, 0, 20};

    private static int[] layoutRecord21 = {44, 1, 1, -1, 2160, 384, 0, 21};

    private static int[] layoutRecord22 = {46, 0, 0, -1, 1856, 848, 0, 22};

    private static int[] layoutRecord23 = {47, 1, 1, -1, 928, 624, 0, 23};

    private static int[] layoutRecord24 = {51, 0, 0, -1, 2928, 696, 0, 24};

    private static int[] layoutRecord25 = {52, 1, 1, -1, 864, 592, 0, 25};

    private static int[] layoutRecord26 = {53, 1, 1, -1, 1088, 528, 0, 26};

    private static int[] layoutRecord27 = {55, 0, 0, -1, 3088, 760, 0, 27};

    private static int[] layoutRecord28 = {56, 1, 1, -1, 1968, 416, 0, 28};

    private static int[] layoutRecord29 = {57, 1, 1, -1, 752, 408, 0, 29};

    private static int[] layoutRecord30 = {68, 0, 0, -1, 3248, 792, 0, 30};

    private static int[] layoutRecord31 = {69, 0, 0, -1, 272, 784, 0, 31};

    private static int[] layoutRecord32 = {71, 1, 1, -1, 2304, 328, 0, 32};

    private static int[] layoutRecord33 = {73, 0, 0, -1, 3328, 768, 0, 33};

    private static int[] layoutRecord34 = {77, 1, 1, -1, 2352, 552, 0, 34};

    private static int[] layoutRecord35 = {79, 0, 0, -1, 3248, 1088, 0, 35};

    private static int[] layoutRecord36 = {82, 1, 0, 6, 2448, 664, 0, 36};

    private static int[] layoutRecord37 = {83, 0, 0, -1, 2352, 1312, 0, 37};

    private static int[] layoutRecord38 = {88, 0, 0, -1, 2768, 648, 16200000, 38};

    private static int[] layoutRecord39 = {89, 0, 0, -1, 2784, 728, 0, 39};

    private static int[] layoutRecord40 = {90, 0, 0, -1, 2400, 848, 0, 40};

    private static int[] layoutRecord41 = {91, 0, 0, -1, 2080, 944, 0, 41};

    private static int[] layoutRecord42 = {92, 0, 0, -1, 2864, 680, 0, 42};

    private static int[] layoutRecord43 = {95, 0, 0, -1, 1168, 1160, 0, 43};

    private static int[] layoutRecord44 = {96, 1, 1, -1, 2048, 432, 0, 44};

    private static int[] layoutRecord45 = {97, 1, 1, -1, 720, 640, 0, 45};

    private static int[] layoutRecord46 = {98, 1, 1, -1, 1984, 552, 0, 46};

    private static int[] layoutRecord47 = {99, 0, 0, -1, 3424, 848, 0, 47};

    private static int[] layoutRecord48 = {104, 0, 0, -1, 2688, 1256, 0, 48};

    private static int[] layoutRecord49 = {107, 0, 0, -1, 2496, 776, 0, 49};

    private static int[] layoutRecord50 = {108, 1, 0, 22, 928, 792, 0, 50};

    private static int[] layoutRecord51 = {109, 1, 1, -1, 1120, 720, 0, 51};

    private static int[] layoutRecord52 = {110, 1, 1, -1, 2496, 368, 10800000, 52};

    private static int[] layoutRecord53 = {113, 0, 0, -1, 2880, 816, 0, 53};

    private static int[] layoutRecord54 = {116, 1, 1, -1, 1200, 560, 0, 54};

    private static int[] layoutRecord55 = {123, 1, 1, -1, 2832, 408, 21600000, 55};

    private static int[] layoutRecord56 = {125, 0, 0, -1, 3600, 616, 0, 56};

    private static int[] layoutRecord57 = {126, 1, 1, -1, 1184, 504, 0, 57};

    private static int[] layoutRecord58 = {127, 1, 1, -1, 2064, 472, 0, 58};

    private static int[] layoutRecord59 = {128, 1, 0, 30, 3360, 1376, 0, 59};

    private static int[] layoutRecord60 = {129, 1, 1, -1, 1184, 576, 0, 60};

    private static int[] layoutRecord61 = {132, 0, 0, -1, 1248, 808, 0, 61};

    private static int[] layoutRecord62 = {133, 0, 0, -1, 1840, 288, 0, 62};

    private static int[] layoutRecord63 = {134, 1, 1, 1, 1552, 1272, 0, 63};

    private static int[] layoutRecord64 = {135, 0, 0, -1, 2576, 744, 0, 64};

    private static int[] layoutRecord65 = {137, 1, 1, -1, 2192, 544, 0, 65};

    private static int[] layoutRecord66 = {138, 0, 0, -1, 0, 1192, 0, 66};

    private static int[] layoutRecord67 = {139, 1, 1, -1, 672, 616, 0, 67};

    private static int[] layoutRecord68 = {140, 1, 1, 3, 1232, 1392, 0, 68};

    private static int[] layoutRecord69 = {141, 1, 1, 1, 1488, 1304, 0, 69};

    private static int[] layoutRecord70 = {142, 1, 1, -1, 640, 480, 0, 70};

    private static int[] layoutRecord71 = {144, 0, 0, -1, 3488, 592, 0, 71};

    private static int[] layoutRecord72 = {147, 0, 0, -1, 3424, 656, 0, 72};

    private static int[] layoutRecord73 = {148, 0, 0, -1, 3216, 992, 0, 73};

    private static int[] layoutRecord74 = {149, 0, 0, -1, 3920, 1104, 0, 74};

    private static int[] layoutRecord75 = {151, 1, 1, -1, 2400, 336, 10800000, 75};

    private static int[] layoutRecord76 = {150, 1, 1, -1, 2240, 344, 0, 76};

    private static int[] layoutRecord77 = {152, 1, 1, -1, 3760, 1392, 0, 77};

    private static int[] layoutRecord78 = {153, 0, 0, -1, 2624, 616, 0, 78};

    private static int[] layoutRecord79 = {156, 0, 0, -1, 3632, 592, 0, 79};

    private static int[] layoutRecord80 = {157, 1, 1, -1, 1136, 512, 0, 80};

    private static int[] layoutRecord81 = {195, 1, 1, -1, 624, 456, 0, 81};

    private static int[] layoutRecord82 = {196, 1, 1, -1, 1152, 592, 0, 82};

    private static int[] layoutRecord83 = {200, 1, 1, -1, 2656, 352, 18000000, 83};

    private static int[] layoutRecord84 = {242, 1, 1, -1, 2112, 448, 0, 84};

    private static int[] layoutRecord85 = {241, 1, 1, -1, 2112, 424, 0, 85};

    private static int[] layoutRecord86 = {243, 1, 1, -1, 2208, 464, 0, 86};

    private static int[] layoutRecord87 = {244, 1, 1, -1, 2240, 488, 0, 87};

    private static int[] layoutRecord88 = {245, 1, 1, -1, 2272, 424, 0, 88};

    private static int[] layoutRecord89 = {246, 1, 0, 6, 2448, 648, 0, 89};

    private static int[] layoutRecord90 = {247, 1, 1, -1, 2384, 456, 0, 90};

    private static int[] layoutRecord91 = {248, 0, 0, -1, 3440, 736, 0, 91};

    private static int[] layoutRecord92 = {249, 0, 0, -1, 3184, 976, 0, 92};

    /**
     * Holds the record arrays themselves, so a write through layoutTable[i] changes layoutRecordI
     * too; static fields are set in text order, so the records must be declared above this line.
     */
    public static int[][] layoutTable = {layoutRecord0, layoutRecord1, layoutRecord2, layoutRecord3, layoutRecord4,
            layoutRecord5, layoutRecord6, layoutRecord7, layoutRecord8, layoutRecord9, layoutRecord10, layoutRecord11,
            layoutRecord12, layoutRecord13, layoutRecord14, layoutRecord15, layoutRecord16, layoutRecord17,
            layoutRecord18, layoutRecord19, layoutRecord20, layoutRecord21, layoutRecord22, layoutRecord23,
            layoutRecord24, layoutRecord25, layoutRecord26, layoutRecord27, layoutRecord28, layoutRecord29,
            layoutRecord30, layoutRecord31, layoutRecord32, layoutRecord33, layoutRecord34, layoutRecord35,
            layoutRecord36, layoutRecord37, layoutRecord38, layoutRecord39, layoutRecord40, layoutRecord41,
            layoutRecord42, layoutRecord43, layoutRecord44, layoutRecord45, layoutRecord46, layoutRecord47,
            layoutRecord48, layoutRecord49, layoutRecord50, layoutRecord51, layoutRecord52, layoutRecord53,
            layoutRecord54, layoutRecord55, layoutRecord56, layoutRecord57, layoutRecord58, layoutRecord59,
            layoutRecord60, layoutRecord61, layoutRecord62, layoutRecord63, layoutRecord64, layoutRecord65,
            layoutRecord66, layoutRecord67, layoutRecord68, layoutRecord69, layoutRecord70, layoutRecord71,
            layoutRecord72, layoutRecord73, layoutRecord74, layoutRecord75, layoutRecord76, layoutRecord77,
            layoutRecord78, layoutRecord79, layoutRecord80, layoutRecord81, layoutRecord82, layoutRecord83,
            layoutRecord84, layoutRecord85, layoutRecord86, layoutRecord87, layoutRecord88, layoutRecord89,
            layoutRecord90, layoutRecord91, layoutRecord92};

    /**
     * Fixed at 93 when the class initializes and not updated if layoutTable is replaced.
     */
    public static int layoutCount = layoutTable.length;

    /**
     * Starts as 93 zeros, one slot per layout record; nothing in this class writes to it.
     */
    public static int[] layoutBuffer = new int[layoutTable.length];

    static {
        // Twelve entries, so getKeyedString accepts keys 0 to 11; each value is a slot index below
        // 251 in a pageText row.
        keyOffsets = new int[] { 80, 64, 102, 16, 105, 86, 84, 21, 145, 120, 117, 49 };
    }

    /**
     * Each offsetTable holds 22 ints, rising within the table apart from the four leading zeros of
     * offsetTable29. Tables 0 to 4 hold equal values but are separate arrays, so a write to one
     * leaves the others unchanged.
     */
    private static int[] offsetTable0 =
            {108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117357840, 119414160, 120502800,
                    122559120, 123647760, 125704080, 126853200, 128909520, 129998160, 132054480, 133143120, 135199440,
                    136288080, 138344400, 139433040, 141489360};

    private static int[] offsetTable1 =
            {108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117357840, 119414160, 120502800,
                    122559120, 123647760, 125704080, 126853200, 128909520, 129998160, 132054480, 133143120, 135199440,
                    136288080, 138344400, 139433040, 141489360};

    private static int[] offsetTable2 =
            {108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117357840, 119414160, 120502800,
                    122559120, 123647760, 125704080, 126853200, 128909520, 129998160, 132054480, 133143120, 135199440,
                    136288080, 138344400, 139433040, 141489360};

    private static int[] offsetTable3 =
            {108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117357840, 119414160, 120502800,
                    122559120, 123647760, 125704080, 126853200, 128909520, 129998160, 132054480, 133143120, 135199440,
                    136288080, 138344400, 139433040, 141489360};

    private static int[] offsetTable4 =
            {108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117357840, 119414160, 120502800,
                    122559120, 123647760, 125704080, 126853200, 128909520, 129998160, 132054480, 133143120, 135199440,
                    136288080, 138344400, 139433040, 141489360};

    private static int[] offsetTable5 =
            {108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117539280, 119353680, 120744720,
                    122498640, 123889680, 125643600, 127034640, 128849040, 130179600, 131994000, 133324560, 135138960,
                    136530000, 138283920, 139674960, 141428880};

    private static int[] offsetTable6 =
            {109736640, 111066840, 112881600, 114211800, 116087040, 117356760, 119232000, 120501720, 122376960,
                    123707160, 125521920, 126843840, 128658240, 129988800, 131803200, 133133760, 135008640, 136278720,
                    138153600, 139423680, 141298560, 142629120};

    private static int[] offsetTable7 =
            {109935360, 110885400, 112942080, 114030360, 116087040, 117175320, 119292480, 120320280, 122437440,
                    123465240, 125582400, 126671040, 128908800, 129816000, 132053760, 132960960, 135198720, 136105920,
                    138343680, 139250880, 141488640, 142404480};

    private static int[] offsetTable8 =
            {108042480, 109917360, 111187440, 113062320, 114332400, 116207280, 117477360, 119352240, 120682800,
                    122497200, 123827760, 125642160, 126972720, 128847600, 130117680, 131992560, 133262640, 135137520,
                    136468080, 138282480, 139613040, 141427440};

    private static int[] offsetTable9 =
            {108043560, 109918800, 111188520, 113063760, 114333480, 116208720, 117478440, 119353680, 120683880,
                    122498640, 123828840, 125643600, 126973800, 128848680, 130118760, 131993640, 133263720, 135138600,
                    136469160, 138283560, 139614120, 141428520};

    private static int[] offsetTable10 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable11 =
            {108129960, 109581480, 111232080, 112882320, 114377040, 115966800, 117522000, 118990800, 120666960,
                    122317200, 123811920, 125401680, 127017360, 128347920, 130162320, 131492880, 133367760, 134698320,
                    136512720, 137843280, 139657680, 140988240};

    private static int[] offsetTable12 =
            {108044280, 109919520, 111189240, 113064480, 114334200, 116209440, 117479160, 119354400, 120684600,
                    122499360, 123829560, 125644320, 126974520, 128849400, 130119480, 131994360, 133264440, 135139320,
                    136469880, 138284280, 139614840, 141429240};

    private static int[] offsetTable13 =
            {108328320, 109658520, 111473280, 112803480, 114618240, 115948440, 117763200, 119093400, 120908160,
                    122238360, 124053120, 125383320, 127258560, 128580480, 130403520, 131725440, 133548480, 134870400,
                    136693440, 138015360, 139838400, 141160320};

    private static int[] offsetTable14 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable15 =
            {108078840, 109660320, 111232440, 112813920, 114386040, 115967520, 117539640, 119121120, 120701880,
                    122283360, 123855480, 125436960, 127008000, 128589120, 130161600, 131742720, 133323840, 134904960,
                    136477440, 138058560, 139631040, 141212160};

    private static int[] offsetTable16 =
            {107982720, 109572120, 111144960, 112734360, 114298560, 115887960, 117452160, 119041560, 120605760,
                    122195160, 123768000, 125357400, 126912960, 128520000, 130066560, 131673600, 133220160, 134827200,
                    136382400, 137989440, 139536000, 141143040};

    private static int[] offsetTable17 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable18 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable19 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable20 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable21 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable22 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable23 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable24 =
            {109918800, 111189240, 113063760, 114394680, 116208720, 117479160, 119353680, 120684600, 122498640,
                    123829560, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520,
                    138283920, 139614480, 141428880, 142759440};

    private static int[] offsetTable25 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable26 =
            {108043920, 109919160, 111188880, 113064120, 114333840, 116209080, 117478800, 119354040, 120684240,
                    122499000, 123829200, 125643960, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960,
                    136469520, 138283920, 139614480, 141428880};

    private static int[] offsetTable27 =
            {109676880, 111128760, 112821840, 114273720, 115966800, 117418680, 119172240, 120563640, 122317200,
                    123708600, 125462160, 126913680, 128849040, 130058640, 131994000, 133203600, 135138960, 136348560,
                    138283920, 139493520, 141428880, 142638480};

    private static int[] offsetTable28 =
            {108035280, 109607760, 111180240, 112752720, 114325200, 115958160, 117530640, 119103120, 120675600,
                    122248080, 123820560, 125393040, 126965520, 128840400, 130110480, 131985360, 133315920, 135130320,
                    136460880, 138275280, 139605840, 141420240};

    private static int[] offsetTable29 =
            {0, 0, 0, 0, 116511120, 117479160, 119353680, 120684600, 122498640, 123829560, 125643600, 126974160,
                    128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880,
                    142759440};

    private static int[] offsetTable30 =
            {109434960, 111249360, 112579920, 114394320, 115724880, 117539280, 118869840, 120744720, 122075280,
                    123889680, 125220240, 127026000, 128356560, 130170960, 131501520, 133376400, 134646480, 136521360,
                    137851920, 139666320, 140996880, 142811280};

    /**
     * Lists all 31 offsetTables once each, in an order unlike their names: getTransitionTable(0)
     * returns offsetTable24, index 29 returns offsetTable30 and index 30 returns offsetTable29.
     * The offsetTables must stay declared above this line, since static fields are set in text
     * order.
     */
    public static int[][] transitionTables = {offsetTable24, offsetTable7, offsetTable13, offsetTable6, offsetTable16,
            offsetTable15, offsetTable11, offsetTable27, offsetTable9, offsetTable10, offsetTable23, offsetTable25,
            offsetTable26, offsetTable12, offsetTable14, offsetTable17, offsetTable18, offsetTable19, offsetTable20,
            offsetTable21, offsetTable22, offsetTable8, offsetTable5, offsetTable4, offsetTable3, offsetTable2,
            offsetTable1, offsetTable0, offsetTable28, offsetTable30, offsetTable29};

    /**
     * zoneRecords vary in length from 14 to 27 ints, so code reading them must check each record's
     * length before going past its first 14 entries.
     */
    private static int[] zoneRecord0 = {8, 36000000, 0, 1, 0, 840, 319, 144, 38, 319, 144, 14, -1, -1, 77, 16};

    private static int[] zoneRecord1 = {211, -14400000, 0, 1, 3, 270, 100, 0, 32, 101, 127, 5, -1, 8, 68};

    private static int[] zoneRecord2 = {208, 7200000, 0, 1, 2, 520, 187, 0, 42, 202, 67, 17, -1, 35, 14};

    private static int[] zoneRecord3 = {187, 19800000, 3600000, 0, -1, 660, 244, 62, 22, 0, 0, -1, -1, -1, 53, 24, 15};

    private static int[] zoneRecord4 = {183, 12600000, 3600001, 1, 4, 580, 221, 57, 23, 222, 58, 0, -1, -1, 78, 38};

    private static int[] zoneRecord5 = {209, 10800000, 0, 1, 5, 560, 203, 0, 43, 212, 61, 18, -1, -1, 6};

    private static int[] zoneRecord6 = {6, 34200000, 0, 1, 0, 820, 305, 121, 24, 308, 140, 52, -1, -1};

    private static int[] zoneRecord7 = {214, 43200000, 0, 1, 7, 950, 332, 0, 40, 345, 154, 15, -1, -1, 4};

    private static int[] zoneRecord8 = {212, -14400000, 0, 1, 1, 270, 80, 0, 32, 113, 120, 7, -1, -1};

    private static int[] zoneRecord9 = {212, -10800000, 0, 1, 1, 320, 102, 0, 31, 118, 127, 3, -1, -1, 63, 69, 13};

    private static int[] zoneRecord10 = {158, 0, 0, 1, 8, 440, 148, 0, 25, 165, 0, 1, -1, -1, 44, 28, 22, 62, 19};

    private static int[] zoneRecord11 =
            {172, 3600000, 0, 1, 9, 480, 163, 0, 41, 167, 0, 13, -1, -1, 76, 21, 10, 58, 65, 46, 0, 41, 84, 85, 86, 87,
                    88};

    private static int[] zoneRecord12 = {173, 36000000, 2, 1, 10, 840, 302, 0, 38, 302, 0, -1, -1, 0};

    private static int[] zoneRecord13 = {175, 39600000, 2, 1, 11, 880, 315, 0, 39, 0, 0, -1, -1, -1, 74};

    private static int[] zoneRecord14 = {177, 43200000, 2, 1, 12, 950, 332, 0, 40, 0, 0, -1, -1, 7};

    private static int[] zoneRecord15 =
            {181, 7200000, 0, 1, 13, 520, 187, 0, 42, 196, 0, 16, -1, 2, 32, 34, 2, 36, 37, 17, 3, 89, 90};

    private static int[] zoneRecord16 = {182, 10800000, 2, 1, 14, 560, 203, 0, 43, 203, 0, -1, -1, 5, 75, 52, 64, 49, 40};

    private static int[] zoneRecord17 = {184, 14400000, 2, 1, 15, 600, 218, 0, 44, 0, 0, -1, -1, -1, 7, 48};

    private static int[] zoneRecord18 = {186, 18000000, 2, 1, 16, 640, 223, 0, 45, 224, 41, 19, -1, -1, 83, 39, 42};

    private static int[] zoneRecord19 = {189, 21600000, 2, 1, 17, 680, 242, 0, 46, 243, 37, 20, -1, -1, 55, 27};

    private static int[] zoneRecord20 = {191, 25200000, 2, 1, 18, 720, 252, 0, 47, 0, 0, -1, -1, -1, 30, 8, 35};

    private static int[] zoneRecord21 =
            {192, 28800000, 2, 1, 19, 760, 253, 0, 48, 0, 0, -1, -1, 34, 9, 72, 33, 47, 73, 59, 91, 92};

    private static int[] zoneRecord22 = {193, 32400000, 2, 1, 20, 800, 283, 0, 49, 0, 0, -1, -1, -1, 71, 79, 56};

    private static int[] zoneRecord23 = {159, -3600000, 0, 1, 8, 400, 142, 0, 29, 0, 0, -1, -1, -1, 5};

    private static int[] zoneRecord24 = {160, -36000000, 0, 0, -1, 40, 0, 0, 26, 0, 0, -1, -1, -1, 31};

    private static int[] zoneRecord25 = {161, -39600000, 0, 0, -1, 0, 349, 0, 28, 0, 0, -1, 27, -1, 66};

    private static int[] zoneRecord26 = {163, -7200000, 0, 0, -1, 360, 137, 0, 30, 0, 0, -1, -1, -1};

    private static int[] zoneRecord27 = {164, -10800000, 0, 1, 21, 320, 102, 0, 31, 107, 0, 2, -1, 9};

    private static int[] zoneRecord28 = {166, -14400000, 0, 1, 22, 300, 100, 0, 32, 100, 0, 4, -1, 1, 61};

    private static int[] zoneRecord29 =
            {167, -18000000, 0, 1, 23, 240, 84, 0, 33, 84, 0, 8, -1, -1, 57, 80, 26, 12, 60, 54, 82, 51, 11, 43};

    private static int[] zoneRecord30 = {168, -21600000, 0, 1, 24, 200, 64, 0, 34, 66, 0, 9, -1, -1, 20, 23, 50};

    private static int[] zoneRecord31 = {169, -25200000, 0, 1, 25, 160, 36, 0, 35, 38, 0, 10, -1, -1, 29, 25};

    private static int[] zoneRecord32 = {170, -28800000, 0, 1, 26, 120, 32, 0, 36, 33, 0, 11, -1, -1, 81, 70, 67, 45};

    private static int[] zoneRecord33 = {171, -32400000, 0, 1, 27, 80, 0, 0, 37, 6, 0, 12, -1, -1, 1};

    private static int[] zoneRecord34 = {213, 28800000, 0, 1, 28, 760, 253, 0, 48, 277, 39, 50, -1, -1};

    private static int[] zoneRecord35 = {210, 7200000, 0, 1, 29, 520, 187, 0, 42, 188, 129, 51, -1, -1};

    private static int[] zoneRecord36 = {250, -16200000, 0, 0, -1, 300, 100, 0, 42, 188, 129, 51, -1, -1, 18};

    /**
     * Unlike transitionTables, these 37 records keep declaration order, so zoneTables[n] is
     * zoneRecordN.
     */
    public static int[][] zoneTables = {zoneRecord0, zoneRecord1, zoneRecord2, zoneRecord3, zoneRecord4, zoneRecord5,
            zoneRecord6, zoneRecord7, zoneRecord8, zoneRecord9, zoneRecord10, zoneRecord11, zoneRecord12, zoneRecord13,
            zoneRecord14, zoneRecord15, zoneRecord16, zoneRecord17, zoneRecord18, zoneRecord19, zoneRecord20,
            zoneRecord21, zoneRecord22, zoneRecord23, zoneRecord24, zoneRecord25, zoneRecord26, zoneRecord27,
            zoneRecord28, zoneRecord29, zoneRecord30, zoneRecord31, zoneRecord32, zoneRecord33, zoneRecord34,
            zoneRecord35, zoneRecord36};

    /**
     * final fixes only the reference; the five elements can still be overwritten by any code.
     */
    public static final int[] zoneIds = {8, 211, 212, 214, 128};
}
