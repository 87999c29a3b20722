/*
 * Formats dates as day/month/year and hour:minute:second text and tests whether two dates fall on
 * the same calendar day, using static calendars in the default time zone that every method reads.
 */
package com.lanvolin.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class XDate extends Date {
  
  /**
   * Shared static calendars are reused by every call, so the methods below are synchronized.
   */
  public static Calendar _now = Calendar.getInstance(TimeZone.getDefault());
  public static Calendar _now2 = Calendar.getInstance(TimeZone.getDefault());

  public static synchronized String toString(Date date) {
    _now.setTime(date);
    // Calendar months count from zero, hence the +1, and fields are not zero-padded: month index 2
    // prints as 3, and minute 4 prints as 4, not 04.
    return _now.get(Calendar.DAY_OF_MONTH)+"/"+(_now.get(Calendar.MONTH)+1)+"/"+_now.get(Calendar.YEAR) +
      " "+ _now.get(Calendar.HOUR_OF_DAY)+":"+ _now.get(Calendar.MINUTE)+":"+ _now.get(Calendar.SECOND);
  }

  public static synchronized String dateToString(Date date) {
    _now.setTime(date);
    return _now.get(Calendar.DAY_OF_MONTH)+"/"+(_now.get(Calendar.MONTH)+1)+"/"+_now.get(Calendar.YEAR);
  }

  public static synchronized String timeToString(Date date) {
    _now.setTime(date);
    return _now.get(Calendar.HOUR_OF_DAY)+":"+ _now.get(Calendar.MINUTE)+":"+ _now.get(Calendar.SECOND);
  }

  public static synchronized boolean sameDay(Date date1, Date date2) {
     _now.setTime(date1);
     _now2.setTime(date2);
     // Both dates' fields must be read together, so the second calendar is needed; day, month and
     // year must all match.
     return _now.get(Calendar.DAY_OF_MONTH) == _now2.get(Calendar.DAY_OF_MONTH) &&
      _now.get(Calendar.MONTH) == _now2.get(Calendar.MONTH)                     &&
      _now.get(Calendar.YEAR) == _now2.get(Calendar.YEAR);
  }


  public static String getTZ() {
    return _now.getTimeZone().getID();
  }

}
