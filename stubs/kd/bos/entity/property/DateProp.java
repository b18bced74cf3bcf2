/* Stand-in for the host platform: a date field (a date-time field showing the date only). */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
