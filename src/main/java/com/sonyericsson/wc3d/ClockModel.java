package com.sonyericsson.wc3d;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

// Container class for all the data mapping needed in this application.
public final class ClockModel {
	public Vector entries;
	public ScheduledEntry items[];
	public Vector sortedEntries;
	public TimeMap flatEntries[];
	public String stateKey;
	public int values[];
	// GMT calendar instance
	private Calendar calendar;
	// String building object
	private StringBuffer buffer;
	// Text resource reference
	private TextResources resources;
	private int entryCount;

	// Constructor, initialize all resources needed.
	public ClockModel(final TextResources textRes) {
		this.stateKey = " ";
		this.values = new int[3];
		this.calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		this.buffer = new StringBuffer(20);
		this.items = new ScheduledEntry[TextResources.layoutCount];
		// Fixed at 37 slots. rebuildIndex writes every TimeMap plus all of its fallbacks here, and
		// more than 37 in total throws ArrayIndexOutOfBoundsException.
		this.flatEntries = new TimeMap[37];
		this.resources = textRes;
		// Capacity 28 matches the entries added below.
		this.entries = new Vector(28);
		this.sortedEntries = new Vector(TextResources.layoutCount);
		int size = TextResources.layoutCount;
		for (int loop = 0; loop < size; loop++) {
			this.items[loop] = new ScheduledEntry(textRes,
					TextResources.layoutTable[loop], loop);
		}
		System.gc();
		// Order matters: it fixes the index entryAt returns and the order of flatEntries, which
		// setFlag addresses by position.
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[25]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[24]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[33]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[32]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[31]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[30]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[29]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[36]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[28]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[27]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[26]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[23]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[10]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[11]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[15]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[16]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[4]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[17]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[18]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[3]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[19]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[20]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[21]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[22]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[6]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[12]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[13]));
		this.entries.addElement(new TimeMap(textRes, this,
				TextResources.zoneTables[14]));
		System.gc();
		this.entryCount = this.entries.size();
		// Sorting must come before sortedEntries is filled, so that it holds items in label order.
		// The sort also fills TextResources.layoutBuffer.
		this.items = sortByName(this.items);
		for (int loop = 0; loop < size; loop++) {
			this.sortedEntries.addElement(this.items[loop]);
		}
		rebuildIndex();
	}

	// Flatten every TimeMap chain into the flatEntries array.
	private void rebuildIndex() {
		// Each entry is followed by its fallback chain. Example: entries A (fallback A2) and B
		// give flatEntries [A, A2, B]. Slots past the last one written are left untouched.
		int size = this.entries.size();
		int itemCount = 0;
		for (int loop = 0; loop < size; loop++) {
			TimeMap current = entryAt(loop);
			while (current != null) {
				this.flatEntries[itemCount] = current;
				itemCount++;
				if (current.fallback != null) {
					current = current.fallback;
				} else {
					current = null;
				}
			}
		}
	}

	// Fetch a specific TimeMap object in the index.
	public final TimeMap entryAt(final int index) {
		return ((TimeMap) this.entries.elementAt(index));
	}

	// Set the state key used in the specific mapping.
	public final void setStateKey(final int day, final int number,
			final int mode) {
		// Example: day 3, number 12, mode 1 give "3;12;1".
		this.stateKey = new StringBuffer().append(day).append(";").append(
				number).append(";").append(mode).toString();
	}

	// Switch a flag on or off.
	public final void setFlag(final int flag, final int open) {
		// Flags past the array are ignored. open 1 forces on, 0 forces off, and any other value
		// changes nothing. The slot must have been filled by rebuildIndex.
		if (flag < this.flatEntries.length) {
			if (open == 1) {
				this.flatEntries[flag].forcedOn = true;
				this.flatEntries[flag].forcedOff = false;
			}
			if (open == 0) {
				this.flatEntries[flag].forcedOn = false;
				this.flatEntries[flag].forcedOff = true;
			}
		}
	}

	// Format the given date using the GMT calendar. Depending on the
	// language in use, we need to set the locale format to get a
	// reader-friendly sequence.
	public final String formatTime(final Date date, final String lang) {
		int hour;
		// The buffer is shared by every call, so concurrent calls from different threads would mix
		// their output.
		this.buffer.delete(0, this.buffer.length());
		// Fields are read in GMT, whatever the device zone is.
		this.calendar.setTime(date);
		// The hour is 12-hour with 0 shown as 12 when resources.twelveHourClock is set, otherwise 0
		// to 23.
		if (this.resources.twelveHourClock) {
			hour = this.calendar.get(Calendar.HOUR);
			if (hour == 0) {
				hour = 12;
			}
		} else {
			hour = this.calendar.get(Calendar.HOUR_OF_DAY);
		}
		int second = this.calendar.get(Calendar.SECOND);
		int minute = this.calendar.get(Calendar.MINUTE);
		int dayOfMonth = this.calendar.get(Calendar.DATE);
		int month = this.calendar.get(Calendar.MONTH);
		// Example results: "5 <month name> 09:07:03", or for zh "3月5日 09:07:03". The month is
		// zero-based, hence month + 1.
		if (!lang.startsWith("zh")) {
			this.buffer.append(dayOfMonth);
			this.buffer.append(" ");
			this.buffer.append(this.resources.getKeyedString(month));
			this.buffer.append(" ");
		} else {
			this.buffer.append(month + 1);
			this.buffer.append("月");
			this.buffer.append(dayOfMonth);
			this.buffer.append("日 ");
		}
		// Hour, minute and second are each zero-padded to two digits.
		if (hour < 10) {
			this.buffer.append("0");
			this.buffer.append(hour);
		} else {
			this.buffer.append(hour);
		}
		this.buffer.append(":");
		if (minute < 10) {
			this.buffer.append("0");
			this.buffer.append(minute);
		} else {
			this.buffer.append(minute);
		}
		this.buffer.append(":");
		if (second < 10) {
			this.buffer.append("0");
			this.buffer.append(second);
		} else {
			this.buffer.append(second);
		}
		// Only the 12-hour form gets a suffix, taken from page string 13 or 130.
		if (this.resources.twelveHourClock) {
			int amPm = this.calendar.get(Calendar.AM_PM);
			this.buffer.append(" ");
			if (amPm == Calendar.PM) {
				this.buffer.append(this.resources.getPageString(13));
			} else {
				this.buffer.append(this.resources.getPageString(130));
			}
		}
		return this.buffer.toString();
	}

	// Reload all resources based on the resource reference passed in,
	// first pass through all TimeMap objects and ScheduledEntry objects,
	// changing the resource to the new one, then re-sort the arrays.
	public final void reloadAll(final TextResources source) {
		int entryCount = this.entries.size();
		int sortedEntryCount = this.sortedEntries.size();
		for (int loop = entryCount - 1; loop >= 0; loop--) {
			TimeMap current = entryAt(loop);
			current.setResources(source);
		}
		for (int loop = sortedEntryCount - 1; loop >= 0; loop--) {
			((ScheduledEntry) this.sortedEntries.elementAt(loop))
					.setSource(source);
		}
		// Labels change with the source, so the items are sorted again and written back over
		// sortedEntries in place, keeping its size.
		this.items = sortByName(this.items);
		for (int loop = 0; loop < sortedEntryCount; loop++) {
			this.sortedEntries.setElementAt(this.items[loop], loop);
		}
	}

	// Sort an array based on names, and record each entry's sorted
	// position in the layout buffer.
	private static ScheduledEntry[] sortByName(final ScheduledEntry[] input) {
		// Sorts the given array in place and returns it. Each position is compared with every
		// later one and swapped when its label compares greater, which gives ascending order.
		int itemCount = input.length;
		for (int loop = 0; loop < itemCount; loop++) {
			ScheduledEntry currentItem = input[loop];
			for (int loop2 = loop + 1; loop2 < itemCount; loop2++) {
				ScheduledEntry compare = input[loop2];
				if (currentItem.getLabel().compareTo(compare.getLabel()) > 0) {
					input[loop] = compare;
					input[loop2] = currentItem;
					currentItem = compare;
				}
			}
		}
		// layoutBuffer is indexed by id and holds the sorted position. Example: labels C, A, B
		// with ids 0, 1, 2 give layoutBuffer[1] = 0, [2] = 1 and [0] = 2.
		for (int count = 0; count < input.length; count++) {
			TextResources.layoutBuffer[input[count].id] = count;
		}
		return input;
	}
}
