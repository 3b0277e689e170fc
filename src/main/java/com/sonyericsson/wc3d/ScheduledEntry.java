package com.sonyericsson.wc3d;

import java.util.Date;

/**
 * A city of the city list: its name, its place on the globe, its standard offset and its DST rule
 * @see TimeMap
 */
public final class ScheduledEntry {
    public int id;
    public int offsetX;
    public int offsetY;
    public boolean active;
    public int standardOffset; // taken from the parent's when not given
    public int count;
    public boolean fixed;
    public boolean always; // DST forced on
    public boolean disabled;
    private boolean useParentTime; // use the parent's DST time instead of the own range

    private int key; // page id
    private TextResources source;
    private DstTable range; // own transition range, null when none is given
    private TimeMap parent;

    /**
     * Creates a new Scheduled entry for selection of a Page to be shown, typically a city
     * @param resources the TextResources to fetch city information from
     * @param data an integer array representing the key, active, parent_time, timetable, offsetX,
     *            offsetY, fixed standard offset and count
     * @param n the entry's position in the city table
     */
    public ScheduledEntry(TextResources resources, int[] data, int n) {
        this.id = n;
        this.source = resources;
        this.key = data[0];
        this.offsetX = data[4];
        this.offsetY = data[5];
        this.count = data[7];
        this.always = false;
        this.disabled = false;
        this.range = null;
        if (data[3] != -1) {
            int[] transitionTable = TextResources.getTransitionTable(data[3]);
            this.range = new DstTable(transitionTable, this.key);
        }
        // Only exactly 1 counts as true; any other value is false.
        if (data[1] == 1) {
            this.active = true;
        } else {
            this.active = false;
        }
        if (data[2] == 1) {
            this.useParentTime = true;
        } else {
            this.useParentTime = false;
        }
        // A zero fixed offset means "not fixed", so an offset of 0 cannot be fixed.
        if (data[6] != 0) {
            this.fixed = true;
            this.standardOffset = data[6];
        } else {
            this.fixed = false;
            this.standardOffset = -1;
        }
    }

    /**
     * Gets this entries Page string, typically the city name
     * @return the page-String for this entry
     */
    public final String getLabel() {
        return this.source.getPageString(this.key);
    }

    /**
     * Attaches the specified TimeMap as parent of this entry
     * @param parentMap the parent TimeMap to attach
     */
    public final void attach(TimeMap parentMap) {
        // The -1 set by the constructor when no fixed offset is given is replaced by the parent's
        // standard offset, so attach must run before standardOffset is read.
        if (this.standardOffset == -1) {
            this.standardOffset = parentMap.standardOffset;
        }
        this.parent = parentMap;
    }

    /**
     * Sets the source to a different TextResource. Used when swapping Resources
     * @param resources the TextResources
     */
    public final void setSource(TextResources resources) {
        this.source = resources;
    }

    /**
     * Gets the DST offset to apply for this page/city
     * @return the DST shift
     */
    public final long getDstShift() {
        if (this.useParentTime) {
            return this.parent.dstTable.dstShift;
        }
        // Requires a transition table in data[3] unless parent time is used.
        return this.range.dstShift;
    }

    /**
     * Resolves if DST is in effect for this city at the specified date
     * @param date the date of interest
     * @return true if DST is in effect, false if not
     */
    public final boolean isDstAt(Date date) {
        // Parent time takes precedence, so always, disabled and active are ignored here; a parent
        // must already be attached.
        if (this.useParentTime) {
            return this.parent.isDstAt(date);
        }
        // Always overrides both the disabled and active flags.
        if (this.always) {
            return true;
        } else if (!this.disabled && this.active) {
            // Relies on a transition table having been given, since range stays null when data[3]
            // is -1.
            return this.range.isInDst(date);
        } else {
            return false;
        }
    }
}
