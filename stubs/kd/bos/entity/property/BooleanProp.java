/* Stand-in for the host platform: a check box field; unset reads as false. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
