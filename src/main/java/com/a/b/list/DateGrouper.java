/*
 * Sorts timestamps into labelled date buckets. The constructor builds, from the current time, a
 * list of bucket start times running newest first: seven single days ending today, then three
 * one-week spans, a four-week span, and finally everything back to the epoch. getLabelFor picks
 * the first bucket a value reaches, and getTimeForLabel maps a label back to that bucket's start
 * plus one day. The boundaries are fixed when the instance is built, so a grouper kept past
 * midnight still treats the old day as today.
 */
package com.a.b.list;

import android.text.format.DateUtils;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateGrouper extends Grouper {

	/**
	 * Ordered newest start first; getLabelFor depends on this order because it stops at the first
	 * start that is not after the value.
	 */
	ArrayList<DateBucket> buckets;
	
	public DateGrouper()
	{
		initBuckets();
	}
	
	private void initBuckets()
	{		
		/* Day-of-week constants
		   1 = SUNDAY
		   2 = MONDAY
		   3 = TUESDAY
		   4 = WEDNESDAY
		   5 = THURSDAY
		   6 = FRIDAY
		   7 = SATURDAY
		*/
		
		String todayString = resolveString(R.string.date_index_today);
		String yesterdayString = resolveString(R.string.date_index_yesterday);
		String thursdayString = resolveString(R.string.date_index_thursday);
		String wednesdayString = resolveString(R.string.date_index_wednesday);
		String tuesdayString = resolveString(R.string.date_index_tuesday);
		String mondayString = resolveString(R.string.date_index_monday);
		String sundayString = resolveString(R.string.date_index_sunday);
		
		String saturdayString = resolveString(R.string.date_index_saturday);
		String fridayString = resolveString(R.string.date_index_friday);
		
		String lastWeekString = resolveString(R.string.date_index_last_week);
		String twoWeeksAgoString = resolveString(R.string.date_index_two_weeks_ago);
		String threeWeeksAgoString = resolveString(R.string.date_index_three_weeks_ago);
		
		String lastMonthString = resolveString(R.string.date_index_last_month);
		String olderString = resolveString(R.string.date_index_older);
		
		buckets = new ArrayList<DateBucket>();
		
		// The weekday is read before the time is cleared; clearing to midnight makes each marker a
		// day boundary in the calendar's default time zone.
		Calendar currentDate = GregorianCalendar.getInstance();

		int currentDayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
		
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);
		
		long dateMarker = currentDate.getTimeInMillis();
		
		buckets.add(new DateBucket(todayString, dateMarker));
		
		dateMarker -= DateUtils.DAY_IN_MILLIS;
		
		buckets.add(new DateBucket(yesterdayString, dateMarker));
		
		// Fall-through walks back one day per case from the day before yesterday, and the checks
		// on the current weekday stop it once six days before today are covered; e.g. on Tuesday
		// (3) it adds Sunday, Saturday, Friday, Thursday and Wednesday, giving seven day buckets.
		switch (currentDayOfWeek) {
		case 7:
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(thursdayString, dateMarker));

		case 6:
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(wednesdayString, dateMarker));

		case 5:
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(tuesdayString, dateMarker));

		case 4:
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(mondayString, dateMarker));

		case 3:
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(sundayString, dateMarker));

			if (currentDayOfWeek == 7)
				break;

		case 2:
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(saturdayString, dateMarker));
			
			if (currentDayOfWeek == 6)
				break;

		case 1:
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(fridayString, dateMarker));
			
			if (currentDayOfWeek == 5)
				break;
			
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(thursdayString, dateMarker));
			
			if (currentDayOfWeek == 4)
				break;
			
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(wednesdayString, dateMarker));
			
			if (currentDayOfWeek == 3)
				break;
			
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(tuesdayString, dateMarker));
			
			if (currentDayOfWeek == 2)
				break;
			
			dateMarker -= DateUtils.DAY_IN_MILLIS;
			buckets.add(new DateBucket(mondayString, dateMarker));

		// Only Sunday (1) falls through to here, after adding Monday as its last day bucket.
		default:
		}

		// Week buckets step back from the oldest daily start, so the last-week bucket covers the
		// seven days just before it.
		dateMarker -= DateUtils.WEEK_IN_MILLIS;
		buckets.add(new DateBucket(lastWeekString, dateMarker));
		
		dateMarker -= DateUtils.WEEK_IN_MILLIS;
		buckets.add(new DateBucket(twoWeeksAgoString, dateMarker));
		
		dateMarker -= DateUtils.WEEK_IN_MILLIS;
		buckets.add(new DateBucket(threeWeeksAgoString, dateMarker));
		
		// The month bucket starts four weeks before the three-weeks-ago start.
		dateMarker -= (4 * DateUtils.WEEK_IN_MILLIS);
		buckets.add(new DateBucket(lastMonthString, dateMarker));

		// older than dateMarker and on the epoch...
		buckets.add(new DateBucket(olderString, (long) 0));
		
	}
	
	/**
	 * Labels come from the app's string resources through the application singleton, so that
	 * instance must exist before a DateGrouper is built.
	 */
	private String resolveString(int id){
		return SecureEmailApplication.getInstance().getString(id);
	}
	
	public class DateBucket {
		String label;
		long start;

		public DateBucket(String label, long start) {
			this.label = label;
			this.start = start;
		}
	}

	@Override
	public long getTimeForLabel(String label) {
		
		// Returns the start of the last bucket with that label plus one day, e.g. the midnight
		// after today for the today label; an unknown label gives 0.
		long ret = 0;
		
		for (DateBucket b:buckets){
			if(b.label.equals(label)) ret = b.start + DateUtils.DAY_IN_MILLIS;
		}
		
		return ret;
	}

	@Override
	public String getLabelFor(Object value) {
		
		// The value's text must parse as a long, so null throws NullPointerException and
		// non-numeric text throws NumberFormatException.
		Long dvalue = Long.parseLong(value.toString());
		
		// Stays null when no bucket starts at or before the value, which happens only for times
		// before the epoch.
		String ret = null;
		
		for (DateBucket b:buckets){
			if(dvalue >= b.start) {
				ret = b.label;
				break;
			}
		}
		
		return ret;
	}

}
