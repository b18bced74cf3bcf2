/* Stand-in for the host platform: a long field (also the usual primary key); unset reads as 0. */
package kd.bos.entity.property;

public class LongProp extends FieldProp implements PKFieldProp {

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
