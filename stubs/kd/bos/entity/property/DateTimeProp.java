/* Stand-in for the host platform: a date-and-time field. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
