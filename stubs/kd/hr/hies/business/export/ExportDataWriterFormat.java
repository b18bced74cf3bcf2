/* Stand-in for the host platform: where each column of one entity block of a written template sits, for writing data rows into it. */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportDataWriterFormat {

    private String enityName;
    private boolean mainEntity;
    private boolean entryentity;
    /** column key (e.g. "number", "dept.number") -> the field's header attributes plus "ColumnSeq", the column index */
    private Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
    /** the entries of this block, each with its own columns */
    private List<ExportDataWriterFormat> next = new ArrayList<>();
    private List<F7BdWriteFormat> f7BdWriteFormats = new ArrayList<>();

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }

    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    public List<ExportDataWriterFormat> getNext() {
        return next;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}
