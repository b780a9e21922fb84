/*
 * Captures the local time once at construction as a fourteen-digit string of year, then two digits
 * each for month, day, hour, minute and second, with no separators; toString returns that fixed
 * text.
 */
package syridor.base;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ISODate implements Serializable
{
  private static String rcsid = "$Id: ISODate.java 2 2004-04-17 20:20:23Z jdoe $";

  private String date;

  public ISODate()
  {
    GregorianCalendar date = new GregorianCalendar();
    DecimalFormat df = new DecimalFormat("00");
    // Calendar months count from zero, hence the +1; the "00" pattern pads single digits, so 7
    // becomes "07".
    this.date = ""+date.get(Calendar.YEAR)+
      df.format(date.get(Calendar.MONTH)+1)+
      df.format(date.get(Calendar.DAY_OF_MONTH))+
      df.format(date.get(Calendar.HOUR_OF_DAY))+
      df.format(date.get(Calendar.MINUTE))+
      df.format(date.get(Calendar.SECOND));
    return;
  }

  public String toString()
  {
    return date;
  }

  public static void main(String []args)
  {
    ISODate d = new ISODate();
    System.out.println("date is >"+d+"<");
    return;
  }

}
