/*
 * Bundles the import context and the sheet-keyed DataSets when the object is built. With no
 * setters, both references stay fixed for the life of the object.
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 数据包临时存储后dto
 */
@ExcludeFromJacocoGeneratedReport
public class AfterDataTempStoreDto extends ImportBaseEventArgs {

    private static final long serialVersionUID = 1619459463800535704L;

    /**
     * 导入数据包（按照sheet存储）
     */
    private Map<String, DataSet> datas;
    /**
     * The same context passed to the base constructor, kept here for the getter.
     */
    private ImportContext importContext;

    /**
     * 构造方法
     *
     * @param importContext 导入主线程上下文
     * @param datas Excel数据包
     */
    public AfterDataTempStoreDto(ImportContext importContext, Map<String, DataSet> datas) {
        super(importContext);
        this.datas = datas;
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public Map<String, DataSet> getDatas() {
        return datas;
    }
}
