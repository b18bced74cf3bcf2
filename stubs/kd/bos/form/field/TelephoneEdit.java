/* Stand-in for the host platform: the edit control of a telephone field. */
package kd.bos.form.field;

public class TelephoneEdit extends FieldEdit {
}
