/*
 * Builds one time-zone record from an integer row of the zone tables: its name entry, two offsets,
 * an optional DST transition table, an optional fallback record built from another row, and the
 * clock items it attaches to. isDstAt checks the forced flags before the table.
 */
package com.sonyericsson.wc3d;

import java.util.Date;
import java.util.Vector;

public final class TimeMap
{
    public boolean dstEnabled;
    public Vector entries;
    public TimeMap fallback;
    public int nameIndex;
    public String[] names;
    public int standardOffset;
    public int offset;
    public DstTable dstTable;
    public boolean usesDstTable;
    public boolean forcedOn;
    public boolean forcedOff;
    private TextResources resources;

    public TimeMap(TextResources textresources, ClockModel clockmodel, int[] row)
    {
        resources = textresources;
        dstEnabled = false;
        entries = new Vector(10);
        nameIndex = row[0];
        names = resources.wrapPageEntry(nameIndex);
        standardOffset = row[1];
        offset = row[2];
        // A 1 in row[3] makes DST follow the transition table; any other value forces DST off.
        if (row[3] == 1)
        {
            usesDstTable = true;
            forcedOn = false;
            forcedOff = false;
        } else
        {
            usesDstTable = false;
            forcedOn = false;
            forcedOff = true;
        }
        if (row[4] != -1)
            dstTable = new DstTable(TextResources.transitionTables[row[4]], nameIndex);
        if (row[11] != -1)
            dstEnabled = true;
        // Built recursively, until a row holds -1 at position 13.
        if (row[13] != -1)
            fallback = new TimeMap(resources, clockmodel, TextResources.zoneTables[row[13]]);
        int i = row.length;
        // Positions from 14 onward are item indices; each item gets this record attached and is
        // kept in entries in row order.
        for (int j = 14; j < i; j++)
        {
            clockmodel.items[row[j]].attach(this);
            entries.addElement(clockmodel.items[row[j]]);
        }

    }

    /**
     * Refreshes the names, then repeats down the fallback chain.
     */
    public final void setResources(TextResources textresources)
    {
        resources = textresources;
        names = resources.wrapPageEntry(nameIndex);
        if (fallback != null)
            fallback.setResources(textresources);
    }

    public final boolean isDstAt(Date date)
    {
        if (forcedOn)
            return true;
        if (forcedOff)
            return false;
        else
        if (usesDstTable)
            return dstTable.isInDst(date);
        else
            return false;
    }
}
