/* Stand-in for the host platform: Excel file helpers of the app layer. */
package kd.hr.hies.common.util;

import java.io.File;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class ExcelUtil {

    /**
     * The URL to download a stored file from. fileId is a file-service URL, or the upload id ImportFileUtil.uploadFile
     * handed out, which names the file stored under import/<id>/. Null when no such file is stored.
     */
    public static String getDownloadUrl(String fileId, String entityNumber, String permItemId) {
        if (fileId == null || fileId.trim().isEmpty()) {
            return null;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        if (service.getFile(fileId).isFile()) {
            return fileId;
        }
        String folder = ImportFileUtil.UPLOAD_FOLDER + "/" + fileId;
        File[] files = service.getFile(folder).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        return folder + "/" + files[0].getName();
    }
}
