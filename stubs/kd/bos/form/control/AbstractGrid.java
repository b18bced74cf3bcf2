/* Stand-in for the host platform: a grid; its state holds the cell the user last focused (field key and row). */
package kd.bos.form.control;

public class AbstractGrid extends Control {

    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    public static class GridState {

        private String focusField;

        private int focusRow;

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
