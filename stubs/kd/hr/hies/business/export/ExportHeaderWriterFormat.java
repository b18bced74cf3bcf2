/*
 * Stand-in for the host platform: the header of one entity block of a template (an entity, or an entry inside it) as
 * the template builder works it out: its fields in column order, each field's attributes, the columns of fields that
 * take more than one, its entries and the base-data sheets written beside it.
 */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportHeaderWriterFormat {

    /** The first data row of the main sheet (row 1 template number, row 2 entities, row 5 keys, row 6 names). */
    private static final int DEFAULT_DROP_DOWN_START_INDEX = 6;

    private final String enityName;
    private final String displayName;
    private int startColNumber;
    private String belongEntityName;
    private boolean mainEntity;
    private boolean entryentity;
    private boolean hasFieldimportdesc;
    private int rowStartIndex;
    private int dropDownStartIndex = DEFAULT_DROP_DOWN_START_INDEX;
    private List<String> fields = new ArrayList<>();
    private Map<String, Map<String, Object>> properties = new HashMap<>();
    private Map<String, List<String>> flexColumn = new HashMap<>();
    private Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    private Map<String, List<String>> flexColumnDesc = new HashMap<>();
    private List<ExportHeaderWriterFormat> next = new ArrayList<>();
    private List<F7BdWriteFormat> f7BdWriteFormats = new ArrayList<>();

    public ExportHeaderWriterFormat(String enityName, String displayName, int startColNumber) {
        this.enityName = enityName;
        this.displayName = displayName;
        this.startColNumber = startColNumber;
    }

    /**
     * Puts the fields of this block and of its entries in the order of the given field keys (the template's field
     * order); fields not named keep their place after the named ones. Entries follow the position of their first field.
     */
    public ExportHeaderWriterFormat ready(Set<String> fieldOrder) {
        Map<String, Integer> position = new HashMap<>();
        for (String key : fieldOrder) {
            position.put(key, position.size());
        }
        sortFields(position);
        return this;
    }

    private int sortFields(Map<String, Integer> position) {
        fields.sort((a, b) -> Integer.compare(position.getOrDefault(a, Integer.MAX_VALUE),
                position.getOrDefault(b, Integer.MAX_VALUE)));
        Map<ExportHeaderWriterFormat, Integer> entryFirst = new LinkedHashMap<>();
        for (ExportHeaderWriterFormat entry : next) {
            entryFirst.put(entry, entry.sortFields(position));
        }
        next.sort((a, b) -> Integer.compare(entryFirst.get(a), entryFirst.get(b)));
        int first = Integer.MAX_VALUE;
        for (String field : fields) {
            first = Math.min(first, position.getOrDefault(field, Integer.MAX_VALUE));
        }
        return first;
    }

    public String getEnityName() {
        return enityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The builder's column counter for this block; the header writer lays the columns out one after another itself. */
    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }

    public boolean isHasFieldimportdesc() {
        return hasFieldimportdesc;
    }

    public void setHasFieldimportdesc(boolean hasFieldimportdesc) {
        this.hasFieldimportdesc = hasFieldimportdesc;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    /** The first row (0-based) that gets the list validations of this block: the first data row of its sheet. */
    public int getDropDownStartIndex() {
        return dropDownStartIndex;
    }

    public void setDropDownStartIndex(int dropDownStartIndex) {
        this.dropDownStartIndex = dropDownStartIndex;
    }

    /** The field keys of this block in column order (entries are in getNext()). */
    public List<String> getFields() {
        return fields;
    }

    /** field key -> its attributes (DisplayName, InputType, MustInput, InputDesc, DropdownValues, Prop, ...) */
    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    /** field key -> the keys of its columns, for fields that take several columns (base data, multi-language, ...) */
    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    /** field key -> the header texts of its columns */
    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    /** field key -> the descriptions of its columns */
    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }
}
