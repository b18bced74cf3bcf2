/*
 * Stand-in for the host platform: the design metadata of a control. createControl gives its metadata map
 * (the form the page's client and FormMetadata use: "id", "key", "type", "name", type-specific keys, and
 * "items" for containers); buildRuntimeControl and buildControl make the runtime control from it.
 *
 * Control types: button (operationKey, customeStyles), label (text), progressbar, attachmentpanel,
 * flexpanel / container / tab / tabpage (items), billlist, reportlist, custom, combo, date, datetime,
 * time, telephone, email, mulbasedata, field (any other field edit), daterange / timerange (start, end:
 * the two field keys); any other type gives a plain control.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.list.BillList;
import kd.bos.report.ReportList;

public class ControlAp<T extends Control> {

    private String id;

    private String key;

    private LocaleString name;

    private final String type;

    protected ControlAp(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The control's metadata map. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id == null ? key : id);
        meta.put("key", key);
        meta.put("type", type);
        if (name != null) {
            meta.put("name", name.getLocaleValue());
        }
        return meta;
    }

    /** The runtime control this metadata describes. */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        return (T) buildControl(createControl());
    }

    /** The runtime control of a metadata map (containers with their items). */
    @SuppressWarnings("unchecked")
    public static Control buildControl(Map<String, Object> meta) {
        String type = meta.get("type") == null ? "" : meta.get("type").toString();
        Control control;
        switch (type) {
            case "button":
                Button button = new Button();
                button.setOperationKey((String) meta.get("operationKey"));
                button.setCustomeStyles((String) meta.get("customeStyles"));
                control = button;
                break;
            case "label":
                Label label = new Label();
                label.setText((String) meta.get("text"));
                control = label;
                break;
            case "progressbar":
                control = new ProgressBar();
                break;
            case "attachmentpanel":
                control = new AttachmentPanel();
                break;
            case "flexpanel":
            case "container":
            case "tab":
            case "tabpage":
                Container container = new Container();
                Object items = meta.get("items");
                if (items instanceof List) {
                    for (Object item : (List<Object>) items) {
                        container.getItems().add(buildControl((Map<String, Object>) item));
                    }
                }
                control = container;
                break;
            case "billlist":
                control = new BillList();
                break;
            case "reportlist":
                control = new ReportList();
                break;
            case "custom":
                control = new CustomControl();
                break;
            case "combo":
                control = new ComboEdit();
                break;
            case "date":
                control = new DateEdit();
                break;
            case "datetime":
                control = new DateTimeEdit();
                break;
            case "time":
                control = new TimeEdit();
                break;
            case "telephone":
                control = new TelephoneEdit();
                break;
            case "email":
                control = new EmailEdit();
                break;
            case "mulbasedata":
                control = new MulBasedataEdit();
                break;
            case "field":
                control = new FieldEdit();
                break;
            case "daterange":
                DateRangeEdit dateRange = new DateRangeEdit();
                dateRange.setStartDateFieldKey((String) meta.get("start"));
                dateRange.setEndDateFieldKey((String) meta.get("end"));
                control = dateRange;
                break;
            case "timerange":
                TimeRangeEdit timeRange = new TimeRangeEdit();
                timeRange.setStartDateFieldKey((String) meta.get("start"));
                timeRange.setEndDateFieldKey((String) meta.get("end"));
                control = timeRange;
                break;
            default:
                control = new Control();
                break;
        }
        Object key = meta.get("key") != null ? meta.get("key") : meta.get("id");
        control.setKey(key == null ? null : key.toString());
        return control;
    }

    /** Metadata maps of the given design items (for a container's "items"). */
    protected static List<Map<String, Object>> createControls(List<ControlAp<?>> items) {
        List<Map<String, Object>> metas = new ArrayList<>();
        for (ControlAp<?> item : items) {
            metas.add(item.createControl());
        }
        return metas;
    }
}
