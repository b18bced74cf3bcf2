/*
 * Copies the uploaded source file into the output stream that the event args supply, then asks the
 * args to upload it.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterUploadFileEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

import org.apache.commons.io.IOUtils;

public class AfterUploadFileEventPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AfterUploadFileEventPlugin.class);

    @Override
    public void afterUploadFile(AfterUploadFileEventArgs args) {
        //上传导入文件
        try {
            // Try-with-resources closes both streams before uploadFile runs, so everything copied
            // has been written when the upload starts.
            try (InputStream in = args.getSourceFileInputStream(); OutputStream out = args.getOutputStream()) {
                IOUtils.copy(in, out);
            }
            args.uploadFile();
        } catch (Exception e) {
            // Copy and upload failures are only logged, and the event returns normally.
            LOGGER.error(e);
        }
    }
}
