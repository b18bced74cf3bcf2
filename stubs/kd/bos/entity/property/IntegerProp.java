/* Stand-in for the host platform: an integer field; unset reads as 0. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
