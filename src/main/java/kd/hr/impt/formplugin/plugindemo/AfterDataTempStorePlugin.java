/*
 * Checks every row written to the temporary store. Each row's "data" column holds an
 * ImportBillData serialized as JSON; it is parsed so that the name inside its "lc_importtest"
 * object can be tested for emptiness.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterDataTempStoreArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class AfterDataTempStorePlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AfterDataTempStorePlugin.class);

    @Override
    public void afterDataTempStore(AfterDataTempStoreArgs args) {
        //可以改写存到临时表的数据
        args.getDatas().values().forEach(ds->{
            while (ds.hasNext()){
                Row next = ds.next();
                String json = (String)next.get("data");
                // Parsing sits outside the try, so a malformed JSON string leaves the loop instead
                // of being logged.
                ImportBillData instoreData = JSONObject.parseObject(json,ImportBillData.class);
                try{
                    JSONObject data = instoreData.getData();
                    JSONObject dy = data.getJSONObject("lc_importtest");
                    //校验写入实体为 ‘lc_importtest’ 的数据中的 name 必填
                    String name = dy.getString("name");
                    if (StringUtils.isEmpty(name)){
                        //TODO 添加提示信息
                    }
                }catch (Throwable e){
                    // A failure for one row, for example a missing lc_importtest object giving a
                    // null dy, is logged, and the loop goes on to the next row.
                    LOGGER.error(e);
                }
            }
        });
    }
}
