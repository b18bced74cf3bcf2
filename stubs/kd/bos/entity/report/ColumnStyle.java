/* Stand-in for the host platform: how a report column's cells look (colours, alignment, font size). */
package kd.bos.entity.report;

public class ColumnStyle {

    private String backColor;

    private String foreColor;

    private String textAlign;

    private int fontSize;

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
