/* Stand-in for the host platform: a report column showing one field of the report's rows. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;

    private String fieldType;

    private boolean freeze;

    private LocaleString width;

    private ColumnStyle style;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
