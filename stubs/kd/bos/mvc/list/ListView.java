/*
 * Stand-in for the host platform: the runtime of a list page. Its list control (BillList) shows the
 * records of the listed entity (the show parameter's billFormId, else the metadata's) matching the
 * plug-ins' filters and the show parameter's list filters. Loading fires setFilter, then once
 * beforeCreateListColumns and beforeCreateListDataProvider, then packageData for every cell shown.
 * The "export" operation writes the listed records to a workbook in the file service and downloads it.
 */
package kd.bos.mvc.list;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private BillList billList;

    private ListDataProvider dataProvider;

    private boolean loading;

    public ListView(String pageId, FormShowParameter parameter, FormMetadata metadata, FormView parent) {
        super(pageId, parameter, metadata, parent);
    }

    /** The entity whose records the list shows. */
    public String getListEntity() {
        FormShowParameter parameter = getFormShowParameter();
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return getMetadata().getBillFormId() != null ? getMetadata().getBillFormId() : getMetadata().getEntity();
    }

    /** The list control of the page ("billlistap" when the metadata lists none). */
    public BillList getBillList() {
        if (billList == null) {
            for (Control control : collectControls()) {
                if (control instanceof BillList) {
                    billList = (BillList) control;
                    break;
                }
            }
            if (billList == null) {
                billList = new BillList();
                billList.setKey("billlistap");
                List<Control> added = new ArrayList<>();
                added.add(billList);
                ((Container) getRootControl()).getItems().add(billList);
                createControlIndex(added);
            }
        }
        return billList;
    }

    private List<Control> collectControls() {
        List<Control> all = new ArrayList<>();
        collect(((Container) getRootControl()).getItems(), all);
        return all;
    }

    private static void collect(List<Control> items, List<Control> all) {
        for (Control control : items) {
            all.add(control);
            if (control instanceof Container) {
                collect(((Container) control).getItems(), all);
            }
        }
    }

    @Override
    protected void afterCreateData() {
        loadData();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected ListSelectedRowCollection getOperationRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(getSelectedRows());
        return rows;
    }

    /** Queries the list's rows again. */
    @Override
    public void refresh() {
        super.refresh();
        loadData();
    }

    /**
     * Queries and shows the list's rows. A refresh asked for while the list is loading (a plug-in changing
     * the model in setFilter) is the load already under way.
     */
    public void loadData() {
        if (loading) {
            return;
        }
        loading = true;
        try {
            BillList list = getBillList();
            SetFilterEvent filterEvent = new SetFilterEvent(this);
            for (AbstractListPlugin plugin : listPlugins()) {
                plugin.setFilter(filterEvent);
            }
            List<QFilter> filters = new ArrayList<>();
            if (filterEvent.getCustomQFilters() != null) {
                filters.addAll(filterEvent.getCustomQFilters());
            }
            FormShowParameter parameter = getFormShowParameter();
            if (parameter instanceof ListShowParameter) {
                ListFilterParameter given = ((ListShowParameter) parameter).getListFilterParameter();
                if (given != null && given.getQFilters() != null) {
                    filters.addAll(given.getQFilters());
                }
                if (given != null && given.getFilter() != null) {
                    filters.add(given.getFilter());
                }
            }
            if (list.getColumns() == null) {
                BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, createColumns());
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.beforeCreateListColumns(columnsArgs);
                }
                list.setColumns(columnsArgs.getListColumns());
            }
            if (dataProvider == null) {
                BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.beforeCreateListDataProvider(providerArgs);
                }
                dataProvider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                        : new ListDataProvider();
            }
            dataProvider.setQuery(getListEntity(), filters, filterEvent.getOrderBy());
            list.getListModel().setBillDataCount(dataProvider.getRealCount());
            DynamicObjectCollection rows = dataProvider.getData(0, -1);
            list.getRows().clear();
            list.getShownRows().clear();
            for (DynamicObject row : rows) {
                list.getRows().add(row);
                list.getShownRows().add(packageRow(list.getColumns(), row));
            }
        } finally {
            loading = false;
        }
    }

    private Map<String, Object> packageRow(List<IListColumn> columns, DynamicObject row) {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (IListColumn column : columns) {
            String key = column.getListFieldKey();
            List<String> operationKeys = column instanceof ListColumn ? ((ListColumn) column).getOperationKeys() : null;
            Object value;
            List<OperationColItem> items = null;
            if (operationKeys != null) {
                items = new ArrayList<>();
                for (String operationKey : operationKeys) {
                    items.add(new OperationColItem(operationKey));
                }
                value = items;
            } else {
                value = cellValue(row, key);
            }
            PackageDataEvent event = new PackageDataEvent(new AbstractColumnDesc(key), row, value);
            for (AbstractListPlugin plugin : listPlugins()) {
                plugin.packageData(event);
            }
            if (items != null) {
                List<String> visible = new ArrayList<>();
                for (OperationColItem item : items) {
                    if (item.isVisible()) {
                        visible.add(item.getOperationKey());
                    }
                }
                shown.put(key, visible);
            } else {
                shown.put(key, value);
            }
        }
        return shown;
    }

    private static Object cellValue(DynamicObject row, String key) {
        try {
            return row.get(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private List<IListColumn> createColumns() {
        List<IListColumn> columns = new ArrayList<>();
        Map<String, List<String>> configured = getMetadata().getColumns();
        if (configured != null) {
            for (Map.Entry<String, List<String>> column : configured.entrySet()) {
                columns.add(new ListColumn(column.getKey(), column.getValue()));
            }
        } else {
            for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(getListEntity()).getFields()
                    .values()) {
                columns.add(new ListColumn(prop.getName(), null));
            }
        }
        return columns;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    @Override
    protected void runOperation(FormOperate operate) {
        if ("export".equals(operate.getType())) {
            export();
        } else {
            super.runOperation(operate);
        }
    }

    /** Exports the listed records (all that match the list's filters) to a workbook and downloads it. */
    private void export() {
        BillList list = getBillList();
        DynamicObjectCollection rows = dataProvider.getData(0, -1);
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.afterQueryOfExport(event);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(getListEntity());
        List<String> keys = new ArrayList<>();
        for (IListColumn column : list.getColumns()) {
            if (!(column instanceof ListColumn) || ((ListColumn) column).getOperationKeys() == null) {
                keys.add(column.getListFieldKey());
            }
        }
        byte[] content;
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(getListEntity());
            Row header = sheet.createRow(0);
            for (int i = 0; i < keys.size(); i++) {
                IDataEntityProperty prop = type.getAllFields().get(keys.get(i));
                header.createCell(i).setCellValue(prop == null ? keys.get(i) : prop.getDisplayName().getLocaleValue());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row line = sheet.createRow(r + 1);
                for (int i = 0; i < keys.size(); i++) {
                    Object value = cellValue(rows.get(r), keys.get(i));
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    line.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
            workbook.write(out);
            content = out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = getListEntity() + "_" + System.currentTimeMillis() + ".xlsx";
        String url = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(name, "export/" + getListEntity() + "/" + name, new ByteArrayInputStream(content)));
        download(url);
    }
}
