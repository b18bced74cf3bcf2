/*
 * Names of the import events, used as keys in the HRImpPluginEngine handler map. A new event
 * therefore needs both a constant here and a map entry there, with exactly matching strings.
 * Interface fields are implicitly public static final, so these are compile-time constants.
 */
package kd.hr.impt.common.plugin;

/**
 * 定义引入事件常量
 *
 */
public interface ImportEventConstant {
    String AFTER_LOAD_USER_PLUGIN = "afterLoadUserPlugin"; //加载引入插件后事件

    String AFTER_LOAD_START_PAGE = "afterLoadStartPage"; //加载引入起始页后事件

    String AFTER_UPLOAD_FILE = "afterUploadFile"; //上传文件后事件

    String BEFORE_SHOW_TEMPLATE_SELECT_LIST = "beforeShowTemplateSelectList"; //展示模板列表前事件

    String BEFORE_WRITE_DATA = "beforeWriteData"; //生成下载模板excel前

    String AFTER_PARSE_BILL_DATA = "afterParseBillData"; //上传文件解析后事件

    String BEFORE_VALIDATE = "beforeValidate"; //数据校验前

    String BEFORE_INIT_VALIDATOR = "beforeInitValidator"; //初始化数据校验器前

    String BEFORE_LOAD_ENTITY = "beforeLoadEntity"; //根据表头加载实体前

    String AFTER_LOAD_ENTITY = "afterLoadEntity"; //根据表头加载实体后

    String AFTER_VALIDATE = "afterValidate"; //数据校验后

    /**
     * Unlike the other names, this one starts with a capital letter; because the engine's map is
     * keyed by this constant, the case matters only to callers passing the raw string.
     */
    String AFTER_CONVERT_DYNAMICOBJECTS = "AfterConvertDynamicObjects"; //将单据数据转为动态对象后

    String BEFORE_CALL_OPERATION = "beforeCallOperation"; //执行操作前

    String AFTER_CALL_OPERATION = "afterCallOperation"; //执行操作后

    String AFTER_DATA_TEMP_STORE = "afterDataTempStore"; //校验数据暂存后


    String AFTER_INIT_CONTEXT = "afterInitContext"; //引入上下文初始化后事件

    String BEFORE_TEMPLATE_VALIDATE = "beforeTemplateValidate"; //模板校验前事件

    String AFTER_TEMPLATE_VALIDATE = "afterTemplateValidate"; //模板校验后事件

    String BEFORE_TEMP_STORE_INSTORE = "beforeTempStoreInstore"; //入库前事件

    String BEFORE_CREATE_HEADER_COLUMN = "beforeCreateHeaderColumn"; //生成下载模板标题／列头前事件

    String AFTER_DBTAN_ROLLBACK = "afterDbTanRollback"; //数据回滚后事件

    String AFTER_IMPORT_COMPLETE = "afterImportComplete"; //引入完成后事件
}
