package com.sonyericsson.wc3d;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeWindow {
	private long startMillis = 0L;
	private long endMillis = 0L;
	public long hourMillis = 3600000L;

	public final boolean isInRange(Date date) {
		long millis = date.getTime();

		// Both bounds are exclusive, so a date exactly at either end is outside.
		return startMillis < millis && millis < endMillis;
	}

	public TimeWindow(int[] pairs, int zoneKey) {

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		int year = calendar.get(Calendar.YEAR);
		int index = year - 2004;

		// pairs holds a start/end pair per year, starting with 2004, for at most ten years
		if (index < 0) {
			index = 0;
		} else if (index > 9) {
			index = 9;
		}
		// Entries count 10-second units: 360 gives 3600000 ms. Reading index 9 needs at least 20
		// entries.
		startMillis = pairs[(index << 1)] * 10000L;
		endMillis = pairs[(index << 1) + 1] * 10000L;
		for (int i = 0; i < TextResources.zoneIds.length; i++) {
			if (zoneKey == TextResources.zoneIds[i]) {
				calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				int month = calendar.get(Calendar.MONTH);

				// MONTH is zero-based, so this covers January to June in GMT.
				boolean isDaylightSavingDate = month < 6;
				// Up to 2004 the index is 0, and an offset of 0 keeps it from reading entry -2. After
				// 2013 the clamped index 9 already is the latest previous year's pair.
				boolean previousYear = calendar.get(Calendar.YEAR) > 2004 && index == year - 2004;

				// in the first half of the year these zones use the previous year's pair
				int offset = (previousYear ? 2:0);

				if (isDaylightSavingDate) {

					startMillis = pairs[(index << 1) - offset] * 10000L;
					endMillis = pairs[(index << 1) + 1 - offset] * 10000L;
				}
			}
		}

	}
}
