/* Stand-in for the host platform: the edit control of a time field. */
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
}
