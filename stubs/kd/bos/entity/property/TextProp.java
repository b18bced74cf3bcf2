/* Stand-in for the host platform: a text field with optional length limits (0 = no limit). */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth;
    private int minLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }
}
