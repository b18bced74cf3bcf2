/* Stand-in for the host platform: a time range control over two time fields (start and end). */
package kd.bos.form.field;

public class TimeRangeEdit extends FieldEdit {

    private String startDateFieldKey;

    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }

    /** The range edits the start field, whose property stands for the pair. */
    @Override
    public String getFieldKey() {
        return startDateFieldKey;
    }
}
