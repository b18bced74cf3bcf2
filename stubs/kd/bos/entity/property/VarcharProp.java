/* Stand-in for the host platform: a plain text field that can also be a primary key (entities with text ids). */
package kd.bos.entity.property;

public class VarcharProp extends TextProp implements PKFieldProp {
}
