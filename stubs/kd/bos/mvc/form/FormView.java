/*
 * Stand-in for the host platform: the runtime of one page. SessionManager builds it from the page's
 * FormMetadata and its FormShowParameter; open() creates the plug-ins by class name and fires their events
 * in the host's order:
 *   setView, initialize, registerListener, preOpenForm, loadCustomControlMetas, getEntityType,
 *   createNewData (then the model's data is created), afterCreateNewData, [list: setFilter,
 *   beforeCreateListColumns, beforeCreateListDataProvider, packageData per cell], beforeBindData,
 *   afterBindData [report: its query].
 * Afterwards the host (or an example acting as the user) drives it: click, upload, setValue through the
 * model, answerMessage for a pending confirm or message box, pollProgress as the host's timer, close.
 * A click reaches only a control the page shows: one a plug-in last hid with setVisible(false) refuses it,
 * as a user cannot click it.
 * What the page sends to its client is recorded (getActions: notifications, messages, downloads, shown
 * forms, returned data, metadata updates, client actions); visibility is kept per key and label texts in
 * the labels.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {

    private final String pageId;

    private final FormShowParameter parameter;

    private final FormMetadata metadata;

    private final FormView parent;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private FormModel model;

    private final PageCache pageCache = new PageCache();

    private final ClientViewProxy clientViewProxy = new ClientViewProxy(this);

    private final FormRoot root = new FormRoot();

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final Map<String, Boolean> visibility = new LinkedHashMap<>();

    private final List<Map<String, Object>> actions = Collections.synchronizedList(new ArrayList<>());

    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();

    private final List<FormView> children = new ArrayList<>();

    private ConfirmCallBackListener pendingAnswer;

    private Object returnData;

    private boolean closed;

    public FormView(String pageId, FormShowParameter parameter, FormMetadata metadata, FormView parent) {
        this.pageId = pageId;
        this.parameter = parameter;
        this.metadata = metadata;
        this.parent = parent;
    }

    // ------------------------------------------------------------------ opening

    /** Creates the plug-ins and controls and fires the open events; newData, if given, creates the data. */
    public void open(Consumer<IFormView> newData) {
        for (String className : metadata.getPlugins()) {
            AbstractFormPlugin plugin = createInstance(className, AbstractFormPlugin.class);
            plugin.setView(this);
            plugins.add(plugin);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        MainEntityType originalType = EntityMetadataCache.getDataEntityType(metadata.getEntity());
        buildControls(originalType);
        EventObject viewEvent = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(viewEvent);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
        }
        customControlMetas.addAll(metas.getItems());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, originalType);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.getEntityType(typeArgs);
        }
        model = new FormModel(this, typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : originalType);
        BizDataEventArgs bizData = new BizDataEventArgs(model);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.createNewData(bizData);
        }
        if (newData != null) {
            newData.accept(this);
        } else {
            model.createNewData();
        }
        EventObject modelEvent = new EventObject(model);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(modelEvent);
        }
        afterCreateData();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(viewEvent);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(viewEvent);
        }
        afterBindData();
    }

    /** Work of a kind of page between creating its data and binding it (a list loads its rows). */
    protected void afterCreateData() {
    }

    /** Work of a kind of page after binding (a report runs its query). */
    protected void afterBindData() {
    }

    private void buildControls(MainEntityType entityType) {
        root.setKey(metadata.getNumber());
        Set<String> shown = new LinkedHashSet<>();
        for (Map<String, Object> meta : metadata.getControls()) {
            Control control = ControlAp.buildControl(meta);
            root.getItems().add(control);
            collectFieldKeys(control, shown);
        }
        for (Map.Entry<String, IDataEntityProperty> field : entityType.getAllFields().entrySet()) {
            if (!shown.contains(field.getKey())) {
                FieldEdit edit = createEdit(field.getValue());
                edit.setKey(field.getKey());
                root.getItems().add(edit);
            }
        }
        root.setView(this);
        createControlIndex(root.getItems());
    }

    private static void collectFieldKeys(Control control, Set<String> keys) {
        keys.add(control.getKey());
        if (control instanceof DateRangeEdit) {
            keys.add(((DateRangeEdit) control).getStartDateFieldKey());
            keys.add(((DateRangeEdit) control).getEndDateFieldKey());
        } else if (control instanceof TimeRangeEdit) {
            keys.add(((TimeRangeEdit) control).getStartDateFieldKey());
            keys.add(((TimeRangeEdit) control).getEndDateFieldKey());
        } else if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                collectFieldKeys(item, keys);
            }
        }
    }

    private static FieldEdit createEdit(IDataEntityProperty prop) {
        if (prop instanceof DateProp) {
            return new DateEdit();
        } else if (prop instanceof TimeProp) {
            return new TimeEdit();
        } else if (prop instanceof DateTimeProp) {
            return new DateTimeEdit();
        } else if (prop instanceof ComboProp) {
            return new ComboEdit();
        } else if (prop instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        return new FieldEdit();
    }

    protected static <T> T createInstance(String className, Class<T> type) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = FormView.class.getClassLoader();
            }
            return type.cast(Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model == null ? metadata.getEntity() : model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IDataModel.class) {
            return type.cast(model);
        } else if (type == IPageCache.class) {
            return type.cast(pageCache);
        } else if (type == IClientViewProxy.class) {
            return type.cast(clientViewProxy);
        }
        return null;
    }

    /** The control of this key; a plug-in may supply it in onGetControl. Null when the page has none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        OnGetControlArgs args = new OnGetControlArgs(this, key, control);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.onGetControl(args);
        }
        return (T) args.getControl();
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    /** Makes the controls (and the items of containers among them) known by key and part of this page. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            control.setView(this);
            if (control.getKey() != null) {
                controls.put(control.getKey(), control);
            }
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        showForm(parameter, null);
    }

    /** Opens a child page; newData, if given, creates its data (the "new" operation). */
    public FormView showForm(FormShowParameter childParameter, Consumer<IFormView> newData) {
        FormView child = SessionManager.getCurrent().open(childParameter, this, newData);
        children.add(child);
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("formId", childParameter.getFormId());
        action.put("pageId", child.getPageId());
        action.put("showType", String.valueOf(childParameter.getOpenStyle().getShowType()));
        action.put("targetKey", childParameter.getOpenStyle().getTargetKey());
        record("showForm", action);
        return child;
    }

    /** Closes the page unless a plug-in cancels; the parent's close callback then hears the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            record("closeCancelled", new LinkedHashMap<>());
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(pageId);
        record("close", new LinkedHashMap<>());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnData", data);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    @Override
    public void updateView() {
        record("updateView", null);
    }

    @Override
    public void updateView(String key) {
        record("updateView", key);
    }

    /** Redraws the page on its client (a list queries again, a report reruns its query). */
    @Override
    public void refresh() {
        record("refresh", null);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("key", key);
        action.put("metadata", metadata);
        record("updateControlMetadata", action);
    }

    @Override
    public void download(String url) {
        record("download", url);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification", message);
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification", message);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingAnswer = listener;
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("message", message);
        action.put("options", String.valueOf(options));
        action.put("callBackId", listener == null ? null : listener.getCallBackId());
        record("showConfirm", action);
    }

    /** Sends the other page's client actions along with this page's (recorded here by its page id). */
    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", view.getPageId());
    }

    // ------------------------------------------------------------------ what the user does

    /** The user clicks a control the page shows; a button with an operation key then runs its operation. */
    public void click(String key) {
        Control control = requireControl(key);
        if (Boolean.FALSE.equals(visibility.get(key))) {
            throw new IllegalStateException("Page " + metadata.getNumber() + " does not show control " + key);
        }
        control.click();
        if (control instanceof Button && ((Button) control).getOperationKey() != null) {
            invokeOperation(((Button) control).getOperationKey());
        }
    }

    /** The user uploads files through a control: {url, name, size} maps for a panel, urls for a button. */
    @SuppressWarnings("unchecked")
    public void upload(String key, Object... urls) {
        Control control = requireControl(key);
        if (control instanceof AttachmentPanel) {
            List<Map<String, Object>> files = new ArrayList<>();
            for (Object url : urls) {
                files.add((Map<String, Object>) url);
            }
            ((AttachmentPanel) control).upload(files);
        } else if (control instanceof Button) {
            ((Button) control).upload(urls);
        } else {
            throw new IllegalArgumentException("Control " + key + " of page " + metadata.getNumber()
                    + " takes no uploads");
        }
    }

    /** Runs an operation: beforeDoOperation (a plug-in may cancel), its own work, afterDoOperation. */
    public boolean invokeOperation(String operateKey) {
        String type = metadata.getOperationType(operateKey);
        String className = metadata.getOperationClass(operateKey);
        FormOperate operate = className != null ? createInstance(className, FormOperate.class)
                : "new".equals(type) ? new New() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setType(type);
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getOperationRows());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return false;
        }
        runOperation(operate);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return true;
    }

    /** The rows an operation works on (a list's picked rows; none on other pages). */
    protected ListSelectedRowCollection getOperationRows() {
        return new ListSelectedRowCollection();
    }

    protected void runOperation(FormOperate operate) {
        operate.execute();
    }

    /** The user answers the open confirm or message box: its listener's plug-in hears confirmCallBack. */
    public void answerMessage(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingAnswer;
        if (listener == null) {
            throw new IllegalStateException("Page " + metadata.getNumber() + " has no open message box");
        }
        pendingAnswer = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** One tick of the host's timer: every started progress bar asks its listeners for the progress. */
    public void pollProgress() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof ProgressBar) {
                ((ProgressBar) control).poll();
            }
        }
    }

    /** A custom control raised an event: the plug-ins hear customEvent. */
    public void fireCustomEvent(Control source, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(source, eventName, eventArgs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.customEvent(args);
        }
    }

    private Control requireControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new IllegalArgumentException("Page " + metadata.getNumber() + " has no control " + key);
        }
        return control;
    }

    // ------------------------------------------------------------------ what the page recorded

    /** Records a client action: {"action": name, "value": value}. */
    public void record(String name, Object value) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("action", name);
        action.put("value", value);
        actions.add(action);
    }

    /** The client actions of this page, oldest first. */
    public List<Map<String, Object>> getActions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    /** The visibility the page last set, by control key (keys it never set are absent). */
    public Map<String, Boolean> getVisibility() {
        return new LinkedHashMap<>(visibility);
    }

    /** The control metadata plug-ins added in loadCustomControlMetas. */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    /** The pages this page opened, oldest first. */
    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormMetadata getMetadata() {
        return metadata;
    }
}
