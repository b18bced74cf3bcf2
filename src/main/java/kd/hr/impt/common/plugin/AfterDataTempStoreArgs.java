/*
 * Event arguments given to plugins once the Excel data has been stored temporarily. They carry the
 * DataSets under String keys, the map between entity ids and sheets, and the ImportLog whose
 * errorInfos map holds error texts. All three are filled through setters after construction.
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 数据包构建之后
 */
@SdkPublic(scriptName = "数据包临时存储后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterDataTempStoreArgs extends ImportBaseEventArgs {


    private static final long serialVersionUID = -531156960410140639L;
    /**
     * Dataset的实体Id和sheet的映射map
     */
    private Map<String, String> sheetEntityMap;

    /**
     * Excel数据包
     */
    private Map<String, DataSet> datas;

    /**
     * 导入日志
     */
    private ImportLog importLog;

    /**
     * Leaves all three fields null; the setters fill them afterwards.
     */
    public AfterDataTempStoreArgs(ImportContext context) {
        super(context);
    }


    public Map<String, DataSet> getDatas() {
        return datas;
    }

    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }

    /**
     * Every setter in this class carries SdkInternal, while the getters do not.
     */
    @SdkInternal
    public void setSheetEntityMap(Map<String, String> sheetEntityMap) {
        this.sheetEntityMap = sheetEntityMap;
    }

    @SdkInternal
    public void setDatas(Map<String, DataSet> datas) {
        this.datas = datas;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    @SdkInternal
    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }
}
