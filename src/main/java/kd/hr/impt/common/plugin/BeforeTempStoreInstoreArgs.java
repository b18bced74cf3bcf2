/*
 * Hands plugins the data about to be moved from temporary storage into engine tables, together
 * with the controls needed to push their own records. It holds an entity-to-table-name map, one
 * DataSet per entity number, a TempStoreDispatcher and two semaphores, which the SdkInternal
 * setters fill for plugins to read. pushInstore either queues data through the dispatcher or, for
 * empty input, releases both semaphores, so the dispatcher and semaphores must be set before it is
 * called. rebuildNewDsByKey and getInCondition are helpers for reading those temporary rows.
 */
package kd.hr.impt.common.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 临时数据存入引擎表之前事件参数
 */
@SdkPublic(scriptName = "数据包临时存储入库前事件参数")
@ExcludeFromJacocoGeneratedReport
public class BeforeTempStoreInstoreArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -531156960410140639L;

    /** 实体和表名 **/
    private Map<String, String> sheetEntityMap;

    /**  数据 **/
    private Map<String, DataSet> datas;

    /** 派发器 **/
    private TempStoreDispatcher dispatcher;

    /** 临时数据同步锁 **/
    private Semaphore syncSemaphore;

    /** 短期一组限流 **/
    private Semaphore groupSemaphore;

    public BeforeTempStoreInstoreArgs(ImportContext context) {
        super(context);
    }

    /**
     * 实体和表名
     */
    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }

    @SdkInternal
    public void setSheetEntityMap(Map<String, String> sheetEntityMap) {
        this.sheetEntityMap = sheetEntityMap;
    }

    /**
     * 入库数据：
     * EntityNumber:对应表名的dataset
     */
    public Map<String, DataSet> getDatas() {
        return datas;
    }

    @SdkInternal
    public void setDatas(Map<String, DataSet> datas) {
        this.datas = datas;
    }

    @SdkInternal
    public void setDispatcher(TempStoreDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public Semaphore getSyncSemaphore() {
        return syncSemaphore;
    }

    @SdkInternal
    public void setSyncSemaphore(Semaphore syncSemaphore) {
        this.syncSemaphore = syncSemaphore;
    }

    public Semaphore getGroupSemaphore() {
        return groupSemaphore;
    }

    @SdkInternal
    public void setGroupSemaphore(Semaphore groupSemaphore) {
        this.groupSemaphore = groupSemaphore;
    }

    /**
     * 推送数据到队列中，进行异步转存到引擎表；
     * 数据为空时释放同步锁和限流
     *
     * @param dataList
     */
    public void pushInstore(List<ImportBillData> dataList) {
        // An empty list, as judged by CollectionUtils.isEmpty, releases one permit on each
        // semaphore and queues nothing. A non-empty list goes to the dispatcher's out queue, and
        // neither semaphore is touched here.
        if (CollectionUtils.isEmpty(dataList)) {
            syncSemaphore.release();
            groupSemaphore.release();
        } else {
            dispatcher.putToOutQueue(dataList);
        }
    }

    /**
     * 通过关键字段key重新构建临时DS
     * @param ds
     * @return 返回的结构为 seq 和对应实体字段值
     */
    public DataSet rebuildNewDsByKey(DataSet ds, String entityId, List<String> keys) {
        // Puts seq first only long enough to build the field-name array, then removes it so the
        // caller's list ends up as it was. keys must be modifiable, because add and remove act on
        // the caller's own list.
        keys.add(0, "seq");

        String[] fileds = keys.toArray(new String[0]);
        keys.remove(0);

        // Types line up with names: LongType for seq, then one AnyType per key. For example, keys
        // [name, number] give fields [seq, name, number] with types [Long, Any, Any].
        List<DataType> typesList = new ArrayList<>(keys.size() + 1);
        typesList.add(DataType.LongType);

        //无法确定key字段在源单数据包中的原始类型，统一以AnyType承载
        keys.forEach(key -> {
            typesList.add(DataType.AnyType);
        });

        DataType[] types = typesList.toArray(new DataType[0]);
        RowMeta meta = new RowMeta(fileds, types);

        // Each call builds under a fresh algo name made from a random UUID.
        DataSetBuilder builder = Algo.create("import_".concat(UUID.randomUUID().toString())).createDataSetBuilder(meta);
        // Reads ds to the end. Each row must hold a seq column and a data column whose value is an
        // ImportBillData JSON string.
        while (ds.hasNext()) {
            Row next = ds.next();
            Object seq = next.get("seq");

            String json = (String) next.get("data");
            ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
            List<Object> rowList = new ArrayList<>(keys.size() + 1);
            rowList.add(seq);
            // Key values come from the JSON object stored under entityId in the record's data. A
            // key absent from that object adds null in its column, so every output row keeps the
            // same width as the meta.
            JSONObject jsonObject = billData.getData().getJSONObject(entityId);

            keys.forEach(key -> {
                rowList.add(jsonObject.get(key));
            });
            builder.append(rowList.toArray(new Object[0]));
        }
        return builder.build();
    }

    /**
     * 获取引擎表的查询in片段
     * @param vals 集合id
     */
    public String getInCondition(List<Object> vals) {
        // Example: [1, 2, 3] gives "(1,2,3)" and an empty list gives "()". Each value is written
        // by its string form, with no quotes added.
        StringBuilder builder = new StringBuilder("(");
        vals.forEach(id -> builder.append(id).append(","));
        String str = builder.toString();
        str = StringUtils.removeEnd(str, ",");
        return str + ")";
    }
}
