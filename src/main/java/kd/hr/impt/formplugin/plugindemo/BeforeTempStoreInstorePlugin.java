/*
 * Takes over how rows in the temporary store are saved and pushes bills one at a time.
 * afterLoadStartPage asks for serial mode, and afterInitContext marks storage as synchronous and
 * grouped. For each sheet, beforeTempStoreInstore then regroups the rows by number, walks the
 * groups in descending number order, and pushes each row of a group on its own, taking one
 * semaphore permit before each push.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeTempStoreInstoreArgs;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class BeforeTempStoreInstorePlugin extends HRDataBaseList implements HRImportPlugin {

    private static Log log = LogFactory.getLog(BeforeTempStoreInstorePlugin.class);

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        //设置串行入库
        args.setSerialModel(true);
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        //给用户设置扩展参数
        CustomInstoreParam customInstoreParam = new CustomInstoreParam();
        //设置是否只支持同步调用
        customInstoreParam.setSync(true);
        //设置分组操作
        customInstoreParam.setGroup(true);
        args.setCustomInstoreParam(customInstoreParam);
    }

    @Override
    public void beforeTempStoreInstore(BeforeTempStoreInstoreArgs args) {
        //改写入库入参，根据需求自己组装入库入参，下面为单条入库的代码示例
        args.getDatas().forEach((key, val) -> {
            try {
                List<String> keys = new LinkedList<>();
                keys.add("number");
                //重新按照key组装datas
                DataSet dataSet = args.rebuildNewDsByKey(val.copy(), args.getSheetEntityMap().get(key), keys);
                DataSet orderByDs = dataSet.orderBy(new String[]{"number desc"});
                while (orderByDs.hasNext()) {
                    //获取分组keys
                    Row next1 = orderByDs.next();
                    Object seq = next1.get("seq");
                    // Each group filters a fresh copy of val, and the seq value is spliced into
                    // the filter expression as text; for example, seq 3 gives "seq = 3".
                    DataSet sameGroup = val.copy().filter("seq = " + seq);
                    while (sameGroup.hasNext()) {
                        Row next2 = sameGroup.next();
                        String json = (String) next2.get("data");
                        ImportBillData instoreData = JSONObject.parseObject(json, ImportBillData.class);
                        //每次入库前获取一次信号量，数量和pushInstore入参的ImportBillData集合大小一致
                        args.getSyncSemaphore().acquire();
                        args.pushInstore(Collections.singletonList(instoreData));
                    }
                }
            } catch (Throwable e) {
                // A failure stops the rest of this sheet and is logged, but forEach still goes on
                // to the other sheets.
                log.error(e);
            }
        });
    }
}
