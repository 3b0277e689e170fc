package com.sonyericsson.wc3d;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DstTable
{
    private long dstStart;
    private long dstEnd;
    public long dstShift;

    /**
     * pairs holds start/end pairs, one per year from the base year, in units of ten seconds. For
     * example, 360000 becomes 3,600,000,000 ms.
     */
    public DstTable(int[] pairs, int zoneKey)
    {
        dstStart = 0L;
        dstEnd = 0L;
        dstShift = 3600000L;

        TimeZone timezone = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(timezone);
        int year = calendar.get(Calendar.YEAR);
        // Years outside the table clamp to pair 0 or pair 10. Six years past the base reads
        // pairs[12] and pairs[13].
        int pair = year - 2004;
        if (pair < 0)
            pair = 0;
        else
        if (pair > 10)
            pair = 10;
        dstStart = pairs[pair << 1] * 10000L;
        dstEnd = pairs[(pair << 1) + 1] * 10000L;
        for (int i = 0; i < TextResources.zoneIds.length; i++)
        {
            if (zoneKey != TextResources.zoneIds[i])
                continue;
            timezone = TimeZone.getTimeZone("GMT");
            calendar = Calendar.getInstance(timezone);
            int m = calendar.get(Calendar.MONTH);  // 0 - 11
            int y = calendar.get(Calendar.YEAR);
            int shift = (y <= 2004 || pair != y - 2004) ? 0 : 2;
            // For zones listed in zoneIds, January to June uses the previous year's pair, because
            // shift 2 steps back one pair. After 2014 the clamped pair 10 already is the latest
            // previous year's pair.
            if (m < 6)
            {
                dstStart = pairs[(pair << 1) - shift] * 10000L;
                dstEnd = pairs[(pair << 1) + 1 - shift] * 10000L;
            }
        }

    }

    public final boolean isInDst(Date date)
    {
        long l = date.getTime();
        // Both ends are excluded; the times are UTC milliseconds.
        if (dstStart < l && l < dstEnd)
            return true;
        else
            return false;
    }
}
