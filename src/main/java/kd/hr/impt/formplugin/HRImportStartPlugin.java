/*
 * Runs the start page of an HR data import. The user uploads a spreadsheet, which is stored on the
 * file service and checked by a remote template service. The user then submits a task to a remote
 * import service, and two progress bars poll the task's state until it finishes, fails validation
 * or is terminated. The page cache carries the shared state: the current status, the task id, the
 * template check results and the flags returned when the page loads. The "hies" app cache holds
 * the processing, result, urls and status entries that the polling code reads for that task id.
 * statusControlDisplay is where panels are switched and CURRENT_STATUS is recorded, and
 * beforeClosed, displayInfo and the progress handlers all branch on that status.
 */
package kd.hr.impt.formplugin;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportTaskClick;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.mservice.api.IImportService;
import kd.hr.impt.mservice.api.ITemplateService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @desc: 数据引入开始页面
 */
public class HRImportStartPlugin extends HRDataBaseEdit implements UploadListener, ProgresssListener {
    // 日志.
    private static final Log LOGGER = LogFactory.getLog(HRImportStartPlugin.class);
    //串行模型进度
    private static final String PROGRESSBARAP = "progressbarap";
    //串行模型校验进度
    private static final String PROGRESSBARAPVALI = "progressbarapvali";
    //上传文件字段
    private static final String FILE_SERVER_URL = "serverUrl";
    //后台任务是否启动
    private static final String CACHEKEY_ISSTART = "isstart";
    //并行模型
    private static final String CONCURRENT = "concurrent";
    // 模板校验异常弹框回调事件标示
    private static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";
    // 页面当前状态
    private static final String CURRENT_STATUS = "currentStatus";
    // 后台运行
    private static final String BACK_RUN = "backRun";
    // 初始化-页面
    private static final String INIT = "init";
    // 文件上传后-页面
    private static final String UPLOAD = "upload";
    // 下载模板后-页面
    private static final String SELECT_MODLE = "selectModle";
    // 数据校验页面
    private static final String VALIDATE = "validate";
    // 数据校验失败页面
    private static final String VALIDATE_FAILED = "validateFailed";
    // 数据入库-页面
    private static final String INSTORE = "instore";
    // 入库完成-页面
    private static final String FINISHED = "finished";
    // 系统终止-页面
    private static final String TERMINATOR = "terminator";
    // 全部成功-页面
    private static final String NO_FAIL_BILL = "noFailBill";
    // 全部失败-页面
    private static final String NO_SUCCESS_BILL = "noSuccessBill";
    // 无成功、失败-页面
    private static final String NO_SUCCESS_AND_FAIL_BILL = "noSuccessAndFailBill";

    /**
     * Page cache key for the "true"/"false" string set in afterBindData. Only the literal "false"
     * makes the UPLOAD state show the start button directly. A missing value, as after a failed
     * load call, shows the next-step button instead.
     */
    private static final String ENABLE_SELECT_MODEL_VIEW = "enableSelectModelView";

    /**
     * Page cache key read by the SELECT_MODLE state. Only the literal "false" hides flexpanelap6,
     * so a missing value leaves it visible.
     */
    private static final String ENABLE_SELECT_MODEL_ITEM = "enableSelectModelItem";

    // 是否可以关闭页面
    private boolean canClosePage = true;

    /**
     * 方法描述：注册控件监听
     *
     * @param e 事件类型
     * @see
     */
    @Override
    public void registerListener(EventObject e) {
        // The super call runs first so the base edit plugin registers its own listeners before the
        // controls below are wired.
        super.registerListener(e);
        // 注册监听控件
        addClickListeners("btndowntpl", "lblviewhis", "btnupstep", "btndownstep", "btnstart", "btnstop",
            "btnbackground", "btndownerror", "btndownall", "btnreupload", "lblfilename1", "lblfilename3",
            "lblfilename4", "lblfilename5", "lblfilename6", "lblfilename7");
        // The attachment panel and the reupload button both send their uploads to upload(), so a
        // file chosen through either one takes the same path.
        AttachmentPanel attachmentPanel = getView().getControl("fileupload");
        attachmentPanel.addUploadListener(this);  
        Button btnreupload = getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
        // This plugin listens to both progress bars, and onProgress tells them apart by control
        // key.
        ProgressBar bar = getView().getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
        ProgressBar barvali = getView().getControl(PROGRESSBARAPVALI);
        barvali.addProgressListener(this);

    }

    /**
     * 方法描述：打开表单前处理.
     *
     * @param e 表单打开前事件.
     * @see AbstractFormPlugin#preOpenForm(PreOpenFormEventArgs)
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * 方法描述：初始化控件.
     *
     * @param e 事件类型
     * @see AbstractFormPlugin#beforeBindData(EventObject)
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Every load begins in INIT. That clears serverUrl and the first attachment, so btnstart
        // refuses to run until a file has been uploaded on this page.
        statusControlDisplay(INIT);
    }

    /**
     * 方法描述：加载开始页参数.
     *
     * @param e 事件类型
     * @see AbstractFormPlugin#afterBindData(EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Asks the template service's afterLoadStartPageEvent for page settings, which are cached
        // below and read by later steps.
        FormShowParameter showParameter = getView().getFormShowParameter();
        // 获取导入操作元数据的AppId
        String routeAppId = MethodUtil.getRouteAppId(
            getView().getFormShowParameter().getServiceAppId());

        // 调用导入app服务
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        // At this point the page cache has no formId yet, so getEntityNumber falls back to the
        // formId custom parameter of the show parameter.
        params.put("formId", getEntityNumber());
        params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
        params.put("extParam", getModel().getValue("extparam"));
        params.put("pageId", showParameter.getCustomParam("pageId"));
        // Only the round-trip time of the remote call is measured and logged.
        final long start = System.currentTimeMillis();
        // The call is routed to the app resolved from the show parameter's service app id. The
        // result data is cast to AfterLoadStartPageEventArgs only when the call succeeds.
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId,
            ITemplateService.class.getSimpleName(),
            "afterLoadStartPageEvent", new Object[] {params});
        LOGGER.info("invokeService_afterLoadStartPageEvent expense:{}",
            System.currentTimeMillis() - start);
        if (result.isSuccess()) {
            AfterLoadStartPageEventArgs args = (AfterLoadStartPageEventArgs) result.getData();
            // 把导入这返回的扩展参数重新赋值
            getModel().setValue("extparam", args.getExtParams());
            // From here on getEntityNumber returns this cached formId. That value is used by the
            // upload, template check, task submission and download URLs.
            getPageCache().put("formId", args.getFormId());
            // Booleans are stored as strings because the page cache holds strings.
            // statusControlDisplay compares these values against "false".
            getPageCache().put(ENABLE_SELECT_MODEL_VIEW, String.valueOf(args.isEnableSelectModelView()));
            getPageCache().put(ENABLE_SELECT_MODEL_ITEM, String.valueOf(args.isEnableSelectModelItem()));
            // 设置引入模式,如果SerialModel为true，串行，下拉框为串行; 反之并行
            getModel().setValue("model", args.getSerialModel() ? "serial" : "concurrent");
            // btnstart enters the VALIDATE stage only when the model is serial and this value is
            // exactly "false". For example, serial with "true" goes straight to INSTORE.
            getPageCache().put("sMPartInstore", String.valueOf(args.isEnableSMPartInstore()));
        } else {
            // On failure none of the flags above are cached. The later checks then treat them as
            // "not false": the next-step button is shown, and import skips the separate validation
            // stage.
            getView().showErrorNotification(result.getMsg());
        }
 
    }

    /**
     * 方法描述：进度变化事件.
     *
     * @param evt 事件类型
     * @see ProgresssListener#onProgress(ProgressEvent)
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // Called on each tick of either bar. The handler is chosen by the control key of the bar
        // that fired.
        ProgressBar source = (ProgressBar) evt.getSource();
        try {
            if (PROGRESSBARAPVALI.equalsIgnoreCase(source.getKey())) {
                dealOnProgressForVali(evt);
            } else if (PROGRESSBARAP.equalsIgnoreCase(source.getKey())) {
              dealOnProgress(evt);
            }

            // A reported progress of 0 is raised to 1. This covers the ticks where a handler
            // returned early because no processing data exists yet.
            if (evt.getProgress() == 0) {
                evt.setProgress(1);
            }
        } catch (Throwable e) {
            LOGGER.error("dealOnProgress_exception.", e);
            getView().showErrorNotification(
                    ResManager.loadKDString("进度展示处理异常！请联系管理员。", "HRImportStartPlugin_0", "hrmp-hies-import"));
        }
    }

    /**
     * 方法描述：上传文件事件.
     *
     * @param evt 事件类型
     * @see UploadListener#upload(UploadEvent)
     */
    @Override public void upload(UploadEvent evt) {
        // The import permission is checked before anything is downloaded. Without it the event is
        // ignored after the error message.
        if (!validatePerm()) {
            return;
        }
        // Only the first uploaded entry is processed. When the event carries no entries, nothing
        // happens.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            // 附件完整路径.
            String localPath = "";
            // 文件名称.
            String filename = "";
            // 附件大小
            String filesize = "";
            try {
  
                    // A Map entry is fetched into a temporary file from its "url", and its name
                    // and size are taken from the map. Any other entry is treated as a plain URL
                    // string.
                    if (urls[0] instanceof Map) {
                        Map map = (Map) urls[0];
                        String url = (String) map.get("url");
                        try {
                            // If the temporary download fails, the method returns before anything
                            // is written to the model.
                            localPath = ImportFileUtil.downloadTempFile(url);
                        } catch (Exception e) {
                            LOGGER.error(e);
                            getView().showErrorNotification(
                                ResManager.loadKDString("系统不稳定导致临时文件下载异常，请稍后再试。", "HRImportStartPlugin_11", "hrmp-hies-import"));
                            return;
                        }
                        filename = (String) map.get("name");
                        // A missing size becomes the string "null" through String.valueOf.
                        filesize = String.valueOf(map.get("size"));
                    } else {
                        // Resetting to INIT clears serverUrl and the first attachment before the
                        // new file is processed.
                        statusControlDisplay(INIT);// 假如重复发起引入
                        String url = String.valueOf(urls[0]);
                        // The file name is the text after the last slash; for example,
                        // ".../tmp/staff.xlsx" gives "staff.xlsx". A URL without a slash leaves
                        // the name empty.
                        if (url.lastIndexOf("/") != -1) {
                            filename = url.substring(url.lastIndexOf("/") + 1); // 文件名称.
                        }
                        // The file is copied to a local path and then deleted from the attachment
                        // file service. Its size is the local file length in bytes.
                        localPath = ImportFileUtil.downloadFile(url);
                        FileService service = FileServiceFactory.getAttachmentFileService();
                        service.delete(url);
                        File file = new File(localPath);
                        filesize = String.valueOf(file.length());
                    }
            } catch (IOException e) {
                LOGGER.error(e);
                getView().showErrorNotification(e.getMessage());
                return;
            }
            // filelocalpath must be set here, because deleteLocalFile reads it from the model in
            // the finally block below.
            IDataModel model = getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            model.setValue("filelocalpath", localPath);
            // 显示附件名
            displayFilename(filename);
            try {
                // step1. 上传文件并获取返回的 uploadId.
                Map<String,String> ret = ImportFileUtil.uploadFile(filename, localPath);
                model.setValue(FILE_SERVER_URL, ret.get(FILE_SERVER_URL));
                model.setValue("fileuploadid", ret.get("uploadId"));
                model.setValue("clientUrl", ret.get("clientUrl"));
                getView().getPageCache().put("uploadId",ret.get("uploadId"));
                // 获取导入操作元数据的AppId
                String routeAppId = MethodUtil.getRouteAppId(
                    getView().getFormShowParameter().getServiceAppId());
                FormShowParameter showParameter = getView().getFormShowParameter();
                // 上传之后的事件
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                params.put(FILE_SERVER_URL, ret.get(FILE_SERVER_URL));
                params.put("filename", filename);   // 上传的文件名
                params.put("formId", getEntityNumber());
                params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
                params.put("extParam", getModel().getValue("extparam"));
                // The afterUploadFileEvent hook may swap in another stored file. Only a non-empty
                // result with a non-empty serverUrl replaces all three model values and the cached
                // uploadId; otherwise the first upload's values stay.
                Result result = (Result) DispatchServiceHelper.invokeService(
                    "kd.hr.impt.servicehelper", routeAppId,
                    ITemplateService.class.getSimpleName(),
                    "afterUploadFileEvent", new Object[] {params});
                Map<String, String> newFileInfo = null;
                if (result.isSuccess() && ObjectUtils.isNotEmpty(result.getData())) {
                    newFileInfo = (Map<String, String>) result.getData();
                    String serverUrl = newFileInfo.get(FILE_SERVER_URL);
                    if (StringUtils.isNotEmpty(serverUrl)) {
                        // 更新导入后的服务器附件路径
                        model.setValue(FILE_SERVER_URL,serverUrl);
                        model.setValue("fileuploadid", newFileInfo.get("uploadId"));
                        model.setValue("clientUrl", newFileInfo.get("clientUrl"));
                        getView().getPageCache().put("uploadId",newFileInfo.get("uploadId"));
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("", e);
                getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                // step5. 删除本地临时文件.
                deleteLocalFile();
            }
            // step2. 模板校验顺序，校验完再渲染.
            try {
                // The template check runs after the local copy is deleted, so it works only from
                // the serverUrl stored in the model.
                checkTemplate();
            } catch (Throwable exception) {
                // When the check fails, the message box is tied to CHECK_TEMPLATE_CALLBACK, and
                // closing it removes the attachment in confirmCallBack. The page is also reset to
                // INIT, which clears serverUrl, so btnstart refuses until a new upload.
                LOGGER.error(exception);
                // 删除本地临时文件.
                deleteLocalFile();
                HIESUtil.showMessage(getView(),
                    ResManager.loadKDString("数据模板校验异常", "HRImportStartPlugin_1",
                        "hrmp-hies-import"), exception.getMessage(),
                        new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
                statusControlDisplay(INIT);
                return;
            }
            // step3.展示文件名,以及更新页面的状态.
            statusControlDisplay(UPLOAD);
        }
    }

    /**
     * 方法描述：监听控件事件
     * @param evt 事件类型
     * @see AbstractFormPlugin#click(EventObject)
     */
    @Override
    public void click(EventObject evt) {
        // The permission check guards every clickable control, including history, downloads and
        // stop.
        if (!validatePerm()) {
            return;
        }
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "btnreupload": {
                // Resetting to INIT clears the uploaded file. The same button also has an upload
                // listener, so a file chosen through it arrives in upload().
                statusControlDisplay(INIT);
            }
            break;
            case "btnupstep": {
                // Returns from the model-selection step to the after-upload view. The uploaded
                // file and the template results are kept.
                statusControlDisplay(UPLOAD);
            }
            break;
            case "btndownstep": {
                /*
                 * 批量控制按钮是否显示用
                 */
                List<Map<String, Object>> paraList = new ArrayList<>();
                // Sends the current "model" value to the client as a "u" action keyed by "model"
                // before the selection step is displayed.
                Map<String, Object> p = new HashMap<>();
                p.put("v", getModel().getValue("model"));
                p.put("key", "model");
                paraList.add(p);
                IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                proxy.addAction("u", paraList);
                statusControlDisplay(SELECT_MODLE);
            }
            break;
            case "btndowntpl":
                // 跳转到列表界面,选择模板
                ListShowParameter lsp = new ListShowParameter();
                lsp.getOpenStyle().setShowType(ShowType.Modal);
                //默认
                lsp.setFormId("hies_diaetplselect");
                lsp.setBillFormId("hies_diaetplseleenti");
                lsp.setShowTitle(false);
                lsp.setHasRight(true);
                lsp.setLookUp(true);
                lsp.setMultiSelect(false);
                FormShowParameter showParameter = getView().getFormShowParameter();
                lsp.setCustomParam("formId", getEntityNumber());
                lsp.setCustomParam("ListName", showParameter.getCustomParam("ListName"));
                lsp.setCustomParam("importPlugin", showParameter.getCustomParam("importPlugin"));
                lsp.setCustomParam("extParam", getModel().getValue("extparam"));
                lsp.setCustomParam("mainentityuniqueval", showParameter.getCustomParam("mainentityuniqueval"));
                lsp.setCustomParam("ServiceAppId", showParameter.getServiceAppId());
                // 获取导入操作元数据的AppId
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
                params.put("formId", lsp.getFormId());
                params.put("billformid", lsp.getBillFormId());
                params.put("entityId", getEntityNumber());
                params.put("extParam", getModel().getValue("extparam"));
                params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
                String routeAppId = MethodUtil.getRouteAppId(
                    getView().getFormShowParameter().getServiceAppId());
                Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId,
                    ITemplateService.class.getSimpleName(),
                    "beforeShowTemplateSelectListEvent", new Object[] {params});
                if (result.isSuccess()) {
                    BeforeShowTemplateSelectListEventArgs args = (BeforeShowTemplateSelectListEventArgs) result.getData();
                    // The returned form and bill ids replace the defaults set above, even when
                    // they are the same.
                    lsp.setFormId(args.getFormId());
                    lsp.setBillFormId(args.getBillFormId());
                    // Filters come back as serialized strings and are rebuilt with
                    // QFilter.fromSerializedString. When the returned list is null, no list filter
                    // is set.
                    if (args.getqFilterListStr() != null) {
                        List<QFilter> qFilterList = new LinkedList<>();
                        args.getqFilterListStr().forEach(item -> {
                            qFilterList.add(QFilter.fromSerializedString(item));
                        });
                        args.setqFilterList(qFilterList);// 界面参数过滤
                        ListFilterParameter listFilterParameter = new ListFilterParameter();
                        listFilterParameter.setQFilters(args.getqFilterList());
                        lsp.setListFilterParameter(listFilterParameter);
                    }
                    // The list is opened only on a successful hook result; otherwise only the
                    // error message is shown.
                    getView().showForm(lsp);
                } else {
                    getView().showErrorNotification(result.getMsg());
                }
                break;
            case "btnstart":        //启动数据导入
                // serverUrl is set by a successful upload and cleared by INIT. Its presence is the
                // sign that a checked file is ready.
                String path = (String) getModel().getValue(FILE_SERVER_URL);
                if (StringUtils.isEmpty(path)) {
                    getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "HRImportStartPlugin_2",
                            "hrmp-hies-import"));
                    return;
                }
                // A true result also covers the queued case, where the task is saved but has not
                // started.
                boolean ret = startImportTask();
                if (ret) {
                    // The import bar is started on every successful start. In the serial path with
                    // "false", both bars tick while validation runs.
                    startProcesser(INSTORE);
                    String model = (String) getModel().getValue("model");
                    // The page goes straight to INSTORE when the model is concurrent or
                    // sMPartInstore is anything but "false", including null. Only a serial model
                    // with "false" shows VALIDATE and starts the validation bar.
                    if (CONCURRENT.equalsIgnoreCase(model)
                            || !"false".equalsIgnoreCase(getPageCache().get("sMPartInstore"))) {
                        statusControlDisplay(INSTORE);
                    } else {
                        statusControlDisplay(VALIDATE);
                        startProcesser(VALIDATE);
                    }
                }else{
                    // A failed start resets to INIT, which clears serverUrl, so the user has to
                    // upload the file again.
                    statusControlDisplay(INIT);
                    getView().showErrorNotification(ResManager.loadKDString("任务启动失败，请重试。", "HRImportStartPlugin_12",
                        "hrmp-hies-import"));
                }
                break;
            case "btnstop": // 立即终止
                // When the terminate request is accepted, only a notice is shown. The view changes
                // later, when polling finds the task's result entry.
                boolean terminatorFlag = TaskService.terminatorTask(getTaskPKId(),ImportCacheKeyType.IMPORT);
                if(terminatorFlag){
                    // 回写页面状态
                    getView().showSuccessNotification(ResManager.loadKDString("已通知系统终止引入。", "HRImportStartPlugin_5",
                        "hrmp-hies-import"));
                    break;
                }
                // 终止失败且进度未到90%时，模拟进度
                ProgressBar bar = getView().getControl(PROGRESSBARAP);
                if (bar.getPercent() < 90) {
                    IHRAppCache cache = HRAppCache.get("hies");
                    Map<String, Object> data =
                        cache.get(
                            MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"),
                            Map.class);
                    if (data != null) {
                        // In the processing entry, finishedBillCount and totalBillCount are
                        // strings to be parsed, while timeRemaining is an Integer.
                        Map<String, Integer> virtualProcess = MethodUtil.getVirtualProcess(bar.getPercent(),
                            (Integer) data.get("timeRemaining"),
                            Float.parseFloat((String) data.get("finishedBillCount")),
                            Integer.parseInt((String) data.get("totalBillCount")));
                        data.put("progress", virtualProcess.get("progress"));
                        data.put("timeRemaining", virtualProcess.get("timeRemaining"));
                        Integer finishedBillCount = virtualProcess.get("finishedBillCount");
                        // The finished count is replaced only when getVirtualProcess returns one.
                        if(ObjectUtils.isNotEmpty(finishedBillCount)){
                            data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
                        }
                        displayInfo(data);
                        bar.setPercent((Integer) data.get("progress"));
                    }
                }
                // This tip is shown after every refused termination, whether or not the bar was
                // adjusted.
                getView().showTipNotification(
                        ResManager.loadKDString("引入数据即将完成，无法终止。", "HRImportStartPlugin_4", "hrmp-hies-import"));
                break;
            case "btnbackground": { // 后台运行
                    // 记录后台运行标识到全局缓存中.
                    IHRAppCache cache = HRAppCache.get("hies");
                    cache.put(getCurrentAppCacheKey(), getCurrentAppCacheKey());
                    // 记录引入任务已经开始，
                    // 用于区别 任务取消或弹框取消 而触发的关闭表单动作
                    setStart(true);
                    // 关闭表单实例,保留任务数据
                    closeForm();
                    break;
            }
            // Each of the six labels shows the uploaded file's name and downloads that file by the
            // uploadId cached in upload().
            case "lblfilename1":
            case "lblfilename3":
            case "lblfilename4":
            case "lblfilename5":
            case "lblfilename6":
            case "lblfilename7":
                String url = getDownloadUrl(getPageCache().get("uploadId"));
                getView().download(url);
                break;
            case "btndownall":
                // Downloads the report covering all rows. btndownerror below asks for the report
                // with only the failed rows.
                downErrorFile("btndownall");
                break;
            case "btndownerror":
                downErrorFile("btndownerror");
                break;
            case "lblviewhis":
                // Opens the history of import tasks through TaskInfoHelper.
                TaskInfoHelper.showHistory(getView(), OprType.IMPORT.getValue());
                break;
            default:
                break;
        }
    }

    /**
     * 方法描述：监听页面是否可以关闭.
     * @param event 事件类型
     * @see AbstractFormPlugin#beforeClosed(BeforeClosedEvent)
     */
    @Override public void beforeClosed(BeforeClosedEvent event) {
        // Closing is blocked only in VALIDATE and INSTORE. Every other status, including BACK_RUN
        // and a missing status, lets the form close.
        String status = getPageCache().get(CURRENT_STATUS);
        if (VALIDATE.equalsIgnoreCase(status) || INSTORE.equalsIgnoreCase(status)) {
            // 数据校验，数据入库时，不能关闭页面
            canClosePage = false;
        } else {
            // 其他状态时，都可以关闭页面
            canClosePage = true;
        }
        // 不能关闭且已有任务时，提示转为后台执行
        if (!canClosePage && StringUtils.isNotBlank(getTaskPKId())) {
            getView()
                    .showConfirm(ResManager.loadKDString("您确认要把引入转为后台执行？", "HRImportStartPlugin_6", "hrmp-hies-import"),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("btnback", this));
            event.setCancel(true);
        }
    }

    /**
     * 方法描述：监听确定/取消返回.
     * @param messageboxclosedevent 事件类型
     * @see AbstractFormPlugin#confirmCallBack(MessageBoxClosedEvent)
     */
    @Override public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        // Two callbacks are handled here: "btnback" from beforeClosed and the template-check
        // message box from upload().
        super.confirmCallBack(messageboxclosedevent);
        if (StringUtils.equals("btnback", messageboxclosedevent.getCallBackId())) {
            // 点击了确定
            if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
                // 提示信息传递至父页面
                IFormView parentView = getView().getParentView();
                // The success notice goes to the parent view, and sendFormAction pushes that
                // parent's pending actions to the client.
                if (null != parentView) {
                    parentView.showSuccessNotification(
                            ResManager.loadKDString("已成功转入后台。", "HRImportStartPlugin_3", "hrmp-hies-import"));
                    getView().sendFormAction(parentView);
                }
                // 停止前台进度
                stopProcesser(VALIDATE);
                // Both bars are stopped before the form closes, so no further ticks poll the
                // cache.
                stopProcesser(INSTORE);
                // 转为后台运行
                toBackground();
            }
        } else if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
            // 删除附件框数据
            removeAttachmentPanel(getView());
        }
    }

    /**
     * Only the first attachment entry is removed. An empty or null attachment list is left alone.
     */
    private void removeAttachmentPanel(IFormView view) {
        AttachmentPanel attachmentPanel = view.getControl("fileupload");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentData)) {
            attachmentPanel.remove(attachmentData.get(0));
        }
    }

    /**
     * The main states (INIT, UPLOAD, SELECT_MODLE, VALIDATE, INSTORE, FINISHED, TERMINATOR,
     * VALIDATE_FAILED) set panel visibility and record CURRENT_STATUS. The result-count cases and
     * the two remaining-time cases only adjust a few controls and leave the status unchanged. An
     * unknown type does nothing.
     */
    private void statusControlDisplay(String type) {
        LOGGER.info("statusControlDisplay=" + type);
        // 页面上，显示的模块样式
        // @界面初始化，实体变化，信息清零
        String enableSelectModelItem = getPageCache().get(ENABLE_SELECT_MODEL_ITEM);
        String enableSelectModelView = getPageCache().get(ENABLE_SELECT_MODEL_VIEW);
        switch (type) {
            case INIT:
                // INIT resets the progress labels to their starting text. The count labels are
                // emptied and the percentages are set to "1%".
                Label lblprogress = (Label) getControl("lblprogress");
                lblprogress.setText("1%");
                Label lblinstorevalue = (Label) getControl("lblinstorevalue");
                lblinstorevalue.setText("");
                Label lblvalidateprocess1 = (Label) getControl("lblvalidateprocess1");
                lblvalidateprocess1.setText("");
                Label lblvalidateprocess2 = (Label) getControl("lblvalidateprocess2");
                lblvalidateprocess2.setText("1%");
                // @1.引入数据文件
                // @2.文件名(3个地方)
                getView().setVisible(Boolean.TRUE, "flefleupload", "lblremainingtip", "lblremainingtip1",
                        "flexmini", "flexmini2", "flexmini3", "flexmini4", "flefail1", "flefail2", "flefailed",
                        "flefail3", "flesuccess1", "flesuccess2", "flesuccess3");
                getView().setVisible(Boolean.FALSE, "flestate", "fleremaintime", "lblinstorevalue", "fleremaintime1");
                // Clearing serverUrl is what makes btnstart refuse to run until the next
                // successful upload.
                getModel().setValue(FILE_SERVER_URL, "");
                removeAttachmentPanel(getView());
                getPageCache().put(CURRENT_STATUS, INIT);
                break;
            case UPLOAD:
                // 显示按钮
                if ("false".equalsIgnoreCase(enableSelectModelView)) {
                    getView().setVisible(Boolean.TRUE, "btnstart");
                    getView().setVisible(Boolean.FALSE, "btndownstep");
                } else {
                    getView().setVisible(Boolean.TRUE, "btndownstep");
                    getView().setVisible(Boolean.FALSE, "btnstart");
                }
                getView().setVisible(Boolean.TRUE, "flestate", "flefinishedupload", "btnreupload");
                getView().setVisible(Boolean.FALSE, "flefleupload", "fleselectmodel", "flevalidata2",
                        "fleinstore", "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground",
                        "btndownerror", "btndownall", "flevalidatefail");
                getPageCache().put(CURRENT_STATUS, UPLOAD);
                break;
            case SELECT_MODLE:
                // In the selection step, flexpanelap6 is hidden only when the flag is exactly
                // "false".
                if ("false".equalsIgnoreCase(enableSelectModelItem)) {
                    getView().setVisible(Boolean.FALSE, "flexpanelap6");
                } else {
                    getView().setVisible(Boolean.TRUE, "flexpanelap6");
                }
                getView().setVisible(Boolean.TRUE, "flestate", "fleselectmodel", "btnupstep", "btnstart");
                getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "flevalidata2",
                        "fleinstore", "flestop", "flefinished", "btndownstep", "btnstop", "btnbackground",
                        "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
                getPageCache().put(CURRENT_STATUS, SELECT_MODLE);
                break;
            case VALIDATE:
                // During validation only the stop and background buttons are offered. Closing the
                // page is blocked by beforeClosed in this state.
                getView().setVisible(Boolean.TRUE, "flestate", "flevalidata2", "btnstop", "btnbackground");
                getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
                        "fleinstore", "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart",
                        "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
                getPageCache().put(CURRENT_STATUS, VALIDATE);
                break;
            case INSTORE:
                getView().setVisible(Boolean.TRUE, "flestate", "fleinstore", "btnstop", "btnbackground",
                        "lblinstorevalue");
                getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
                        "flevalidata2", "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart",
                        "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
                getPageCache().put(CURRENT_STATUS, INSTORE);
                break;
            case FINISHED:
                // 停止校验与入库两个进度条
                stopProcesser(VALIDATE);
                stopProcesser(INSTORE);
                getView().setVisible(Boolean.TRUE, "flestate", "flefinished", "btndownerror", "btndownall",
                        "btnreupload", "flefinished2");
                getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
                        "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart",
                        "flevalidatefail", "btnstop", "btnbackground", "flefailed");
                getPageCache().put(CURRENT_STATUS, FINISHED);
                break;
            // User termination also stops both bars. Reupload is the only action it leaves
            // visible.
            case TERMINATOR:
                stopProcesser(VALIDATE);
                stopProcesser(INSTORE);
                getView().setVisible(Boolean.TRUE, "flestate", "flestop", "btnreupload");
                getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
                        "flevalidata2", "flefinished", "fleinstore", "btndownstep", "btnupstep", "btnstart",
                        "flevalidatefail", "btnstop", "btnbackground", "btndownerror", "btndownall");
                getPageCache().put(CURRENT_STATUS, TERMINATOR);
                break;
            // This case does not stop the bars itself. dealOnProgressForValiResult stops them
            // before it switches here.
            case VALIDATE_FAILED:
                getView().setVisible(Boolean.TRUE, "flestate", "btndownerror", "btndownall", "btnreupload",
                        "flevalidatefail");
                getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
                        "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart",
                        "flefinished2", "btnstop", "btnbackground", "flefailed", "flefinished");
                getPageCache().put(CURRENT_STATUS, VALIDATE_FAILED);
                break;
            // The result-count cases are applied after FINISHED or TERMINATOR to adjust the
            // success and failure panels. They do not record a status.
            case NO_SUCCESS_BILL:
                getView().setVisible(Boolean.TRUE, "flefail1", "flefail2", "flefailed");
                getView().setVisible(Boolean.FALSE, "flesuccess1", "flesuccess2", "btndownall","flefinished2");
                break;
            case NO_FAIL_BILL:
                getView().setVisible(Boolean.TRUE, "flesuccess1", "flesuccess2");
                getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "btndownerror", "btndownall");
                break;
            case NO_SUCCESS_AND_FAIL_BILL:
                getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "flesuccess1", "flesuccess2");
                break;
            case "validateNoSuccessBill":
                getView().setVisible(Boolean.TRUE, "flefail3");
                getView().setVisible(Boolean.FALSE, "flesuccess3", "btndownall");
                break;
            // Swaps the waiting tip for the remaining-time panel. displayInfo uses this case when
            // a positive time is known.
            case "hasTimeRemaining":
                getView().setVisible(Boolean.TRUE, "fleremaintime");
                getView().setVisible(Boolean.FALSE, "lblremainingtip");
                break;
            case "hasValidateTimeRemaining":
                getView().setVisible(Boolean.TRUE, "fleremaintime1");
                getView().setVisible(Boolean.FALSE, "lblremainingtip1");
                break;
            default:
                break;
        }
    }

    // 转为全局任务，采用后台运行
    private void toBackground() {
        // BACK_RUN is neither VALIDATE nor INSTORE, so the close that follows passes beforeClosed
        // without another prompt.
        getPageCache().put(CURRENT_STATUS, BACK_RUN); // 后台运行接下来页面不再提供任何操作，无动画、无弹框--cancel
        closeForm();    // 关闭表单
        // Without a task id the form is closed and no global task is created.
        String taskPKId = getTaskPKId();
        if(StringUtils.isBlank(taskPKId)){
            return;
        }
        // 缓存中既无任务信息也无结果时，创建全局任务
        String key = MethodUtil.getTaskCachePath(taskPKId, "import", "ball");
        IHRAppCache appCache = HRAppCache.get("hies");
        TaskInfo taskInfo = appCache.get(key, TaskInfo.class);
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, String> result = cache.get(
            MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"),
            Map.class);
        if(taskInfo == null && result == null) {
            Object filename = getModel().getValue("filename");
            IEGlobalTaskUtil.createNewGlobalTask("import", getView(), taskPKId, (String) filename, ImportTaskClick.class.getName(), null);
        }
    }

    // 关闭表单.
    private void closeForm() {
        getView().close();
    }

    // 设置是否启动后台.
    private void setStart(boolean start) {
        // Stores the flag as the string "true" or "false" under CACHEKEY_ISSTART.
        getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    // 循环刷新进度显示.
    private void displayInfo(Map<String, Object> data) {
        //@@进度
        Integer progress = (Integer) data.get("progress");

        // The progress is an Integer in the processing map and is shown with a percent sign; for
        // example, 42 shows "42%".
        Label lblprogress = (Label) getControl("lblprogress");
        lblprogress.setText(progress + "%");
        //@@已处理单据
        String finishedBillCount = (String) data.get("finishedBillCount");
        String totalBillCount = (String) data.get("totalBillCount");
        // The count label changes only once the finished count parses above 0; for example, "12"
        // of "40" shows "(12/40)". The first positive count moves the view to INSTORE if it is not
        // there already.
        if (StringUtils.isNotBlank(finishedBillCount) && (Integer.parseInt(finishedBillCount) > 0)) {
            String sta = getPageCache().get(CURRENT_STATUS);
            if (!INSTORE.equalsIgnoreCase(sta)) {
                statusControlDisplay(INSTORE);
            }
            Label lblinstorevalue = (Label) getControl("lblinstorevalue");
            lblinstorevalue.setText("(" + finishedBillCount.concat("/").concat(totalBillCount) + ")");
        }
        //@@预计剩余时长
        Label  lblremainingm = (Label) getControl("lblremainingm");
        Label  lblremainings = (Label) getControl("lblremainings");
        Integer timeRemaining = (Integer) data.get("timeRemaining");
        // Positive seconds are split into minutes and seconds. For example, 125 gives "2" and "5",
        // and 45 gives "0" and "45", which also hides the minute part flexmini.
        if ((timeRemaining != null) && (timeRemaining > 0)) {
            statusControlDisplay("hasTimeRemaining");
            String minite = String.valueOf(timeRemaining / 60);
            String second = String.valueOf(timeRemaining % 60);
            lblremainingm.setText(minite);
            lblremainings.setText(second);
            if ("0".equalsIgnoreCase(minite)) {
                getView().setVisible(Boolean.FALSE, "flexmini");
            }
        }
        // The total is copied into the page cache on every refresh, even when the count label
        // above was not updated.
        getView().getPageCache().put("totalBillCount", totalBillCount);
    }

    // 获取任务PK.
    private String getTaskPKId() {
        // The task id is cached only by startImportTask, so it is null before a task has been
        // submitted.
        return getPageCache().get("import_taskPKid");
    }

    // 获取全局任务中的 appcache key.
    private String getCurrentAppCacheKey() {
        // For example, entity "staff" with task "123" gives "EXPT_SUSPEND_staff_123", and with no
        // task gives "EXPT_SUSPEND_staff".
        String taskId = StringUtils.isNotBlank(getTaskPKId()) ? "_" + getTaskPKId() : "";
        return "EXPT_SUSPEND_" + getEntityNumber() + taskId;
    }

    // 获取业务实体标示.
    private String getEntityNumber() {
        // The formId cached by afterBindData wins; the show parameter's custom formId is used only
        // while the cache is empty.
        String formId = getPageCache().get("formId");
        if (StringUtils.isEmpty(formId)) {
            formId = (String) getView().getFormShowParameter().getCustomParam("formId");
        }
        return formId;
    }

    // 校验模板.
    private void checkTemplate() throws Exception {
        // Sends the stored file URL, entity number, import plugin and extparam to
        // templateValidate. A failed result is thrown as an Exception carrying its message, which
        // upload() catches.
        Object extparam = getModel().getValue("extparam");
        String serverPath = (String) getModel().getValue(FILE_SERVER_URL);
        // 获取导入操作元数据的AppId
        String routeAppId = MethodUtil.getRouteAppId(
            getView().getFormShowParameter().getServiceAppId());
        FormShowParameter showParameter = getView().getFormShowParameter();
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId,
            ITemplateService.class.getSimpleName(), "templateValidate",
            new Object[] {serverPath, getEntityNumber(), showParameter.getCustomParam("importPlugin"), extparam});
        if (!result.isSuccess()) {
            throw new Exception(result.getMsg());
        }
        // On success the three sheet strings are cached for startImportTask, the row total,
        // template id and operation type go into the model, and the type's display text goes onto
        // a label.
        Map<String, Object> ret = (Map<String, Object>) result.getData();
        getPageCache().put("sheetEntityMap", (String) ret.get("sheetEntityMap"));
        getPageCache().put("sheetRowCountMap", (String) ret.get("sheetRowCountMap"));
        getPageCache().put("effectSheetNames", (String) ret.get("effectSheetNames"));
        getModel().setValue("totalrow", ret.get("totalrow"));
        getModel().setValue("tplpkid", ret.get("tplpkid"));
        getModel().setValue("optype", ret.get("optype"));
        Label lblimporttype = (Label) getControl("lblimporttype");
        lblimporttype.setText((String) ret.get("optypeText"));
    }

    // 启动引入任务.
    private boolean startImportTask() {
        // This trace id is shown later in the system-termination message in displayResultData.
        getPageCache().put("taskTraceId", RequestContext.get().getTraceId());
        FormShowParameter showParameter = getView().getFormShowParameter();
        // serviceAppId comes from the ServiceAppId custom parameter but is replaced by the app of
        // queryEntityId when that parameter is present.
        String serviceAppId = (String) getView().getFormShowParameter().getCustomParam("ServiceAppId");
        // The task parameters start from the show parameter's custom parameters, and the import
        // details are added on top.
        Map<String, Object> params = showParameter.getCustomParams();
        String queryEntityId=(String) params.get("queryEntityId");
        if(StringUtils.isNotEmpty(queryEntityId)){
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(queryEntityId);
            serviceAppId=dataEntityType.getAppId();
        }
        // 获取导入操作元数据的AppId
        String routeAppId = MethodUtil.getRouteAppId(serviceAppId);
        params.put("appId", showParameter.getAppId());
        params.put("routeAppId", routeAppId);
        params.put("oprtype", OprType.IMPORT.getValue());
        params.put("OprCategory", getModel().getValue("optype"));
        params.put("tplpkid", getModel().getValue("tplpkid"));
        params.put("sheetEntityMap", getPageCache().get("sheetEntityMap"));
        params.put("sheetCountRow", getPageCache().get("sheetRowCountMap"));
        params.put("effectSheetNames", getPageCache().get("effectSheetNames"));
        params.put("totalRow", getModel().getValue("totalrow"));
        params.put("fileUrl", getModel().getValue(FILE_SERVER_URL));
        params.put("fileuploadid", getModel().getValue("fileuploadid"));
        params.put("fileName", getModel().getValue("filename"));
        params.put("fileSize", getModel().getValue("filesize"));
        params.put("serialModel", getModel().getValue("model"));
        params.put("sMPartInstore", getPageCache().get("sMPartInstore"));
        // The current request context is passed as a JSON string next to the local IP address.
        String requestContext = SerializationUtils.toJsonString(RequestContext.get());
        params.put("requestContext", requestContext);
        params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
        String extparam = (String) getModel().getValue("extparam");
        params.put("extParam", extparam);
        // 记录用户启动引入时间，时间戳
        params.put("userStartTime", new Date().getTime());
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId,
            IImportService.class.getSimpleName(), "submitNewTask", new Object[] {params});
        // Code 900: the task is saved and waits for a free slot; the page follows it as a started one.
        if (result.isSuccess() || "900".equals(result.getCode())) {
            // The task id is cached from the result data in both the success and queued cases. A
            // queued result also shows its message but still reports the start as successful.
            getPageCache().put("import_taskPKid", String.valueOf(result.getData()));
            if (!result.isSuccess()) {
                getView().showMessage(result.getMsg());
            }
            return true;
        } else {
            // 启动失败
            getView().showMessage(result.getMsg());
            return false;
        }
    }

    // 下载结果文件，走文件服务.
    private void downErrorFile(String type) {
        // Both the result entry and the urls entry for this task are read from the "hies" app
        // cache.
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, Object> result = cache.get(
            MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        Map<String, String> customData = cache.get(
            MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "urls"), Map.class);
        // After a system termination no report is offered, and only the tip is shown.
        if((Boolean)result.getOrDefault("sysTerminator", false)){
            getView().showTipNotification(ResManager.loadKDString("系统发生异常已被迫终止，无法生成结果报告，请联系管理员。",
                "HRImportStartPlugin_8", "hrmp-hies-import"));
            return;
        }
        String fileId=null;
        // "btndownall" takes errorFileForAllData and any other type takes errorFileForErrorData. A
        // missing urls entry or a blank id means the report is still being generated.
        if ("btndownall".equals(type)) {
            if (customData == null || StringUtils.isBlank(customData.get("errorFileForAllData"))) {
                getView().showTipNotification(ResManager.loadKDString("结果报告数据正在生成中，请稍后重试！",
                    "HRImportStartPlugin_7", "hrmp-hies-import"));
                return;
            }
            fileId = customData.get("errorFileForAllData");
        } else {
            if (customData == null || StringUtils.isBlank(customData.get("errorFileForErrorData"))) {
                getView().showTipNotification(ResManager.loadKDString("结果报告数据正在生成中，请稍后重试！",
                    "HRImportStartPlugin_7", "hrmp-hies-import"));
                return;
            }
            fileId = customData.get("errorFileForErrorData");
        }
        // The chosen file id is turned into a download URL scoped to the current entity.
        String url = getDownloadUrl(fileId);
            getView().download(url);
    }

    // 显示引入结果数据
    private void displayResultData(Map<String, Object> result) {
        // Fills the finished and terminated panels from the result entry. The count fields are
        // read as strings and the termination flags as Booleans.
        Label lblinstorevalue = (Label) getControl("lblinstorevalue");
        Label lblresultstatics54 = (Label) getControl("lblresultstatics54");
        Label lblresultstatics541 = (Label) getControl("lblresultstatics541");
        String totalBillCount = (String) result.get("totalBillCount");
        // The processed count is shown as total over total; for example, "40" gives "(40/40)".
        lblinstorevalue.setText("(" + totalBillCount.concat("/").concat(totalBillCount) + ")");
        String userStartTime = (String) result.get("userStartTime");
        String userEndTime = (String) result.get("userEndTime");
        // The elapsed time is shown only when an end time is present, formatted by TaskInfoHelper
        // without milliseconds.
        if (StringUtils.isNotBlank(userEndTime)) {
            String costTimeStr = TaskInfoHelper.costTimeIgnoreMs(Long.parseLong(userEndTime), Long.parseLong(userStartTime));
            String remainingTime =
                    String.format(ResManager.loadKDString("共耗时 %s", "HRImportStartPlugin_9", "hrmp-hies-import"),
                            costTimeStr);
            lblresultstatics54.setText(remainingTime);
            lblresultstatics541.setText(remainingTime);
        }
        // 成功单据数,为空时按0处理.
        String successedBillCount = (String) result.get("successedBillCount");
        // A missing success count is treated as "0" for both display and arithmetic.
        successedBillCount = successedBillCount == null ? "0" : successedBillCount;
        // 失败单据数.（单据数-成功单据数）
        int lostCount = Integer.parseInt(totalBillCount) - Integer.parseInt(successedBillCount);
        Label lblsuccesscount1 = (Label) getControl("lblsuccesscount1");
        Label lblsuccesscount2 = (Label) getControl("lblsuccesscount2");
        Label lblfailcount1 = (Label) getControl("lblfailcount1");
        Label lblfailcount2 = (Label) getControl("lblfailcount2");
        Label lbtotalcount1 = (Label) getControl("lbtotalcount1");
        Label lbtotalcount2 = (Label) getControl("lbtotalcount2");
        if (StringUtils.isNotBlank(successedBillCount) && StringUtils.isNotBlank(totalBillCount)) {
            lblsuccesscount1.setText(successedBillCount);
            lblsuccesscount2.setText(successedBillCount);
            lblfailcount1.setText(String.valueOf(lostCount));
            lblfailcount2.setText(String.valueOf(lostCount));
            lbtotalcount1.setText(totalBillCount);
            lbtotalcount2.setText(totalBillCount);
        }
        // These are string comparisons. With total "0" and success "0" both cases apply in order,
        // so NO_FAIL_BILL runs last and its visibility wins for the shared fail and success
        // panels.
        if (successedBillCount.equals("0")) {
            LOGGER.info("noSuccessBill_from_concurrentModel");
            statusControlDisplay(NO_SUCCESS_BILL);
        }
        if (successedBillCount.equals(totalBillCount)) {
            // 全部成功
            LOGGER.info("nofailBill_from_concurrentModel");
            statusControlDisplay(NO_FAIL_BILL);
        }
        String finishedBillCount = (String) result.get("finishedBillCount");
        // After a user termination, 40 total and 25 finished give 15 terminated. 25 finished and
        // 20 successful give 5 failed, and only the first fail label is overwritten. When the
        // terminated count equals the total, the success and fail panels are hidden.
        boolean userHasTerminator = (Boolean) result.getOrDefault("userHasTerminator", false);
        if (userHasTerminator) {
            // 用户终止
            LOGGER.info("userHasTerminator_from_concurrentModel");
            statusControlDisplay(TERMINATOR);
            Label lblterminatorcount = (Label) getControl("lblterminatorcount");
            // 终止数量（单据数-已处理数）
            int terminatorcount = Integer.parseInt(totalBillCount) - Integer.parseInt(finishedBillCount);
            lblterminatorcount.setText(String.valueOf(terminatorcount));

            // 失败单据数.（处理数-成功单据数）
            int errorCount = Integer.parseInt(finishedBillCount) - Integer.parseInt(successedBillCount);
            lblfailcount1.setText(String.valueOf(errorCount));
            // 无成功与失败单据
            if (totalBillCount.equals(String.valueOf(terminatorcount))) {
                LOGGER.info("noSuccessAndFailBill_from_concurrentModel");
                statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
            }
        }

        // A system termination adds an error notice with the trace id that startImportTask cached.
        boolean sysTerminator = (Boolean) result.getOrDefault("sysTerminator", false);
        if (sysTerminator) {
            // 系统终止，提示 traceId
            String tip =
                String.format(Locale.ROOT, ResManager.loadKDString("任务处理异常！traceId:%s 请联系管理员。", "HRImportStartPlugin_13",
                    "hrmp-hies-import"), getPageCache().get("taskTraceId"));
            getView().showErrorNotification(tip);
        }
    }

    // 显示附件名称.
    private void displayFilename(String filename) {
        // All six labels show the same name. Each one also triggers a download of the uploaded
        // file in click().
        Label lblfilename1 = (Label) getControl("lblfilename1");
        Label lblfilename3 = (Label) getControl("lblfilename3");
        Label lblfilename4 = (Label) getControl("lblfilename4");
        Label lblfilename5 = (Label) getControl("lblfilename5");
        Label lblfilename6 = (Label) getControl("lblfilename6");
        Label lblfilename7 = (Label) getControl("lblfilename7");
        lblfilename1.setText(filename);
        lblfilename3.setText(filename);
        lblfilename4.setText(filename);
        lblfilename5.setText(filename);
        lblfilename6.setText(filename);
        lblfilename7.setText(filename);
    }

    // 显示数据引入类型.
    private void displayImporttype(DynamicObject tpl, String val) {
        // Looks up the importtype combo item whose value equals val and shows its localized name.
        // When no item matches, the label is set to an empty string.
        DynamicProperty prop = tpl.getDynamicObjectType().getProperty("importtype");
        ComboProp temp = (ComboProp) prop;
        String name = "";
        for (ValueMapItem item : temp.getComboItems()) {
            if (item.getValue().equals(val)) {
                name = item.getName().getLocaleValue();
                break;
            }
        }
        Label lblimporttype = (Label) getControl("lblimporttype");
        lblimporttype.setText(name);
    }

    /**
     * 处理引入节点的进度
     * @param evt 进度事件
     */
    private void dealOnProgress(ProgressEvent evt) {
        // Chooses among three branches: the task is finished while importing, validation is
        // finished, or the task is still running.
        IHRAppCache cache = HRAppCache.get("hies");
        // 读入，处理中，根据cache中的标记，判断是否已结束
        Map<String, Object> result = cache.get(
            MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        String status = getPageCache().get(CURRENT_STATUS);
        // With a result entry while in INSTORE, the bar is set to 99, FINISHED stops both bars,
        // and the result panels are filled.
        if ((result != null) && INSTORE.equalsIgnoreCase(status)) {
            // 数据入库结束
            evt.setProgress(99);
            statusControlDisplay(FINISHED);
            displayResultData(result);
        } else if ((result != null) && VALIDATE.equalsIgnoreCase(status)) {
            // 数据校验结束，转入入库状态
            evt.setProgress(99);
            // If a result appears while the status is still VALIDATE, the view only moves to
            // INSTORE. The next tick then takes the branch above.
            statusControlDisplay(INSTORE);
        } else if (result == null) {
            // 在读入，处理中
            Map<String, Object> data = cache.get(
                MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
            // Until the backend writes a processing entry, the tick changes nothing, and
            // onProgress raises a 0 to 1.
            if (data == null) {
                return;
            }
            Map<String, Integer> virtualProcess = null;
            Integer progress = (Integer) data.get("progress");
            // The bar is capped at 99 while no result exists; for example, a cached 100 is shown
            // as 99.
            if (progress >= 100) {
                progress = 99;
            } else if (progress < 90) {
                // 判断任务是否允许停止
                String stat = cache.get(
                    MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "status"),
                    String.class);
                // When the status entry says "canotstop", the stop button is hidden and the map
                // gets virtual values for displayInfo. The bar itself receives the progress read
                // from the cache.
                if ("canotstop".equals(stat)) {
                    // 禁用终止功能
                    getView().setVisible(Boolean.FALSE, "btnstop");
                    virtualProcess = MethodUtil.getVirtualProcess(progress, (Integer) data.get("timeRemaining"),
                        Float.parseFloat((String) data.get("finishedBillCount")), Integer.parseInt((String) data.get("totalBillCount")));
                    data.put("progress", virtualProcess.get("progress"));
                    data.put("timeRemaining", virtualProcess.get("timeRemaining"));
                    Integer finishedBillCount = virtualProcess.get("finishedBillCount");
                    if(ObjectUtils.isNotEmpty(finishedBillCount)){
                        data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
                    }
                }
            }
            evt.setProgress(progress);
            displayInfo(data);
        }
    }

    /**
     * Drives the validation bar from the processing entry, and hands over to
     * dealOnProgressForValiResult once a result entry exists.
     */
    private void dealOnProgressForVali(ProgressEvent evt) {
        Label lblvalidateprocess1 = (Label) getControl("lblvalidateprocess1");
        Label lblvalidateprocess2 = (Label) getControl("lblvalidateprocess2");
        IHRAppCache cache = HRAppCache.get("hies");
        // 在读入，处理中
        Map<String, Object> data = cache.get(
            MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
        if (data == null) {
            return;
        }

        // Counts are stored as strings, and a missing count is read as "0".
        Integer finishedValidateBillCount = Integer.parseInt((String)data.getOrDefault("finishedValidateBillCount", "0"));
        Integer totalBillCount = Integer.parseInt((String)data.getOrDefault("totalBillCount", "0"));

        // 已校验单据数据
        Map<String, Object> resultData = cache.get(
            MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        // Once a result exists, the validated counts come from the result entry and the total from
        // the processing entry.
        if (resultData != null) {
            finishedValidateBillCount = Integer.parseInt((String)resultData.getOrDefault("finishedValidateBillCount", "0"));
            Integer successedValidateBillCount = Integer.parseInt((String)resultData.getOrDefault("successedValidateBillCount", "0"));
            totalBillCount = Integer.parseInt((String)data.getOrDefault("totalBillCount", "0"));
            dealOnProgressForValiResult(evt, totalBillCount, finishedValidateBillCount, successedValidateBillCount, resultData);
        } else if(finishedValidateBillCount > 0){
            // Progress is truncated; for example, 7 of 40 gives 17. If the total is 0, the float
            // division gives infinity, the cast gives Integer.MAX_VALUE, and the cap below turns
            // it into 99.
            int progress = (int) ((float) finishedValidateBillCount / totalBillCount * 100);
            // 进度限制在 1%~99% 之间
            if (progress >= 100) {
                progress = 99;
            } else if (progress == 0) {
                progress = 1;
            }
            evt.setProgress(progress);
            // The labels show, for example, "(7/40)" and "17%". With no validated rows and no
            // result, this block is skipped.
            lblvalidateprocess1.setText("(" + finishedValidateBillCount + "/" + totalBillCount + ")");
            lblvalidateprocess2.setText(progress + "%");
            //@@估计剩余时间
            Label  lblremainingm1 = (Label) getControl("lblremainingm1");
            Label  lblremainings1 = (Label) getControl("lblremainings1");
            // Seconds are split as in displayInfo; for example, 125 gives "2" and "5". A zero
            // minute part hides flexmini1.
            Integer validateTimeRemaining = (Integer) data.get("validateTimeRemaining");
            if ((validateTimeRemaining != null) && (validateTimeRemaining > 0)) {
                statusControlDisplay("hasValidateTimeRemaining");
                String minite = String.valueOf(validateTimeRemaining / 60);
                String second = String.valueOf(validateTimeRemaining % 60);
                lblremainingm1.setText(minite);
                lblremainings1.setText(second);
                if ("0".equalsIgnoreCase(minite)) {
                    getView().setVisible(Boolean.FALSE, "flexmini1");
                }
            }
        }
    }

    // 处理数据校验结束
    private void dealOnProgressForValiResult(ProgressEvent evt, Integer totalBillCount, Integer finishedValidateBillCount,
        Integer successedValidateBillCount, Map<String, Object> resultData) {
        // 数据校验结束
        evt.setProgress(99);
        // The validation bar is stopped on every call, because this runs only after a result entry
        // exists.
        stopProcesser(VALIDATE);
        // When every row passed validation, the page moves to INSTORE only if it is still in
        // VALIDATE, and the import bar keeps polling.
        if (successedValidateBillCount.equals(totalBillCount)) {
            // 全部校验成功，转入入库状态
            if(VALIDATE.equalsIgnoreCase(getPageCache().get(CURRENT_STATUS))){
                statusControlDisplay(INSTORE);
            }
            return;
        }
        // 存在校验未通过的数据
        stopProcesser(INSTORE);
        // The user-termination branch shows counts based on validated rows, not on imported rows.
        if (resultData != null && (boolean)resultData.getOrDefault("userHasTerminator", false)) {
            // 用户终止, 显示结果文件
            LOGGER.info("userHasTerminator_from_serialModel");
            statusControlDisplay(TERMINATOR);
            // 1.总共单据数量
            Label lbtotalcount1 = (Label) getControl("lbtotalcount1");
            lbtotalcount1.setText(String.valueOf(totalBillCount));
            // 2.终止数量（单据数-已校验数）
            Label lblterminatorcount = (Label) getControl("lblterminatorcount");
            // For example, 40 total and 25 validated give 15 terminated. 25 validated and 20
            // successful give 5 errors.
            int terminatorcount = totalBillCount - finishedValidateBillCount;
            lblterminatorcount.setText(String.valueOf(terminatorcount));
            // 3.失败单据数.（已校验数-成功单据数）
            int errorCount = finishedValidateBillCount - successedValidateBillCount;

            Label  lblsuccesscount1=(Label) getControl("lblsuccesscount1");
            lblsuccesscount1.setText(String.valueOf(successedValidateBillCount));
            Label  lblfailcount1=(Label) getControl("lblfailcount1");
            lblfailcount1.setText(String.valueOf(errorCount));
            // 处理某些数量为零的情况
            if (totalBillCount.equals(terminatorcount)) {
                // 无成功与失败单据
                statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
            } else if (successedValidateBillCount.equals(0)) {
                // The checks go in order: nothing validated, then no successes, then no errors.
                // Only the first match changes the panels.
                LOGGER.info("noSuccessAndFailBill_from_serialModel");
                statusControlDisplay(NO_SUCCESS_BILL);
            } else if (errorCount == 0) {
                LOGGER.info("nofailBill_from_serialModel");
                statusControlDisplay(NO_FAIL_BILL);
            }
            return;
        }

        // 校验失败
        statusControlDisplay(VALIDATE_FAILED);
        //@@失败单据 = 单据总数量 - 成功单据数量
        Label lblfailcount3 = (Label) getControl("lblfailcount3");
        // Rows that were never validated also count as failed here; for example, 40 total and 35
        // successful give 5.
        lblfailcount3.setText(String.valueOf(totalBillCount - successedValidateBillCount));

        // 2.成功单据、3.单据总数量
        Label lbtotalcount3 = (Label) getControl("lbtotalcount3");
        lbtotalcount3.setText(String.valueOf(totalBillCount));
        // The success count is shown only when above 0. Otherwise the fail panel flefail3 replaces
        // the success panel.
        if(successedValidateBillCount > 0){
            Label lblsuccesscount3 = (Label) getControl("lblsuccesscount3");
            lblsuccesscount3.setText(String.valueOf(successedValidateBillCount));
        }else{
            statusControlDisplay("validateNoSuccessBill");
        }

        // 共耗时
        if(resultData != null){
            // The elapsed time parses the end and start timestamps from the result entry and
            // formats them without milliseconds.
            Label lblresultstatics5411 = (Label) getControl("lblresultstatics5411");
            String costTimeStr = TaskInfoHelper.costTimeIgnoreMs(Long.parseLong((String) resultData.get("userEndTime")),
                    Long.parseLong((String) resultData.get("userStartTime")));
            String remainingTime =
                    String.format(ResManager.loadKDString("共耗时 %s", "HRImportStartPlugin_9", "hrmp-hies-import"),
                            costTimeStr);
            lblresultstatics5411.setText(remainingTime);
        }
    }

    // 启动UI.
    private void startProcesser(String type) {
        // The chosen bar is reset to 0 before it starts. Any type other than INSTORE or VALIDATE
        // is ignored.
        if (INSTORE.equals(type)) {
            ProgressBar bar = getView().getControl(PROGRESSBARAP);
            bar.setPercent(0);
            bar.start();
        } else if (VALIDATE.equals(type)) {
            ProgressBar bar = getView().getControl(PROGRESSBARAPVALI);
            bar.setPercent(0);
            bar.start();
        }
    }

    // 停止UI.
    private void stopProcesser(String type) {
        // Stops the chosen bar so it sends no more ticks. Other types are only logged.
        LOGGER.info("stopProcesser_type=" + type);
        if (INSTORE.equals(type)) {
            ProgressBar bar = getView().getControl(PROGRESSBARAP);
            bar.stop();
        } else if (VALIDATE.equals(type)) {
            ProgressBar bar = getView().getControl(PROGRESSBARAPVALI);
            bar.stop();
        }
    }

    // 删除本地的excel临时文件.
    private void deleteLocalFile() {
        try {
            // Failures are only logged: a FileSystemException at info level and anything else at
            // error level. Callers always continue after this call.
            ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        } catch (Throwable e) {
            LOGGER.error(e);
        }
    }

    // 校验引入操作权限.
    private boolean validatePerm() {
        // Checks the current user's import permission against the show parameter's app id and its
        // custom formId. When denied, the message names the ListName custom parameter.
        FormShowParameter parentP = getView().getFormShowParameter();
        String formId = (String) parentP.getCustomParam("formId");
        boolean checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            parentP.getAppId(), formId, "4730fc9f000003ae");
        if (!checkPermission) {
            getView().showErrorNotification(String.format(Locale.ROOT,
                    ResManager.loadKDString("无“%1$s”的“引入”权限，请联系管理员。", "HRImportStartPlugin_10", "hrmp-hies-import"),
                    (String) parentP.getCustomParam("ListName")));
            return false;
        }
        return true;
    }

    // 获取下载链接.
    private String getDownloadUrl(String surl) {
        // Builds the download URL for the given file id, scoped to the current entity number and
        // the same permission item as validatePerm.
        return ExcelUtil.getDownloadUrl(surl, getEntityNumber(), "4730fc9f000003ae");
    }

}
