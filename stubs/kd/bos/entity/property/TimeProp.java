/* Stand-in for the host platform: a time-of-day field (stored as seconds since midnight). */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
