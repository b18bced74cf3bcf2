package kd.hr.impt.formplugin.plugindemo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterUploadFileEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class AfterUploadFileEventPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AfterUploadFileEventPlugin.class);

    @Override
    public void afterUploadFile(AfterUploadFileEventArgs args) {
        //上传导入文件
        try {
            args.uploadFile();
        } catch (Exception e) {
            // An upload failure is only logged, so the exception does not propagate out of this
            // handler.
            LOGGER.error(e);
        }
    }
}
