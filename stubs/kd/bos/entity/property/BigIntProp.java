/* Stand-in for the host platform: a big integer field; unset reads as 0. */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
