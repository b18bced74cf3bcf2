/* Stand-in for the host platform: an administrative division field (holds the division id). */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
}
