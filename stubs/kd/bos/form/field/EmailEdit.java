/* Stand-in for the host platform: the edit control of an e-mail field. */
package kd.bos.form.field;

public class EmailEdit extends FieldEdit {
}
