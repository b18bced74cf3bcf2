/* Stand-in for the host platform: an integer field; unset reads as its metadata default, else 0. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        Object value = super.getDefaultValue();
        return value == null ? 0 : value;
    }
}
