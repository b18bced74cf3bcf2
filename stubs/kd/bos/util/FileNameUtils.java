/* Stand-in for the host platform: builds the file-service path an exported file is stored under. */
package kd.bos.util;

public class FileNameUtils {

    /** export/tenant/account/app/key/fileName, a path the file service takes as a file's location. */
    public static String getExportFileName(String tenantId, String accountId, String appId, String key, String fileName) {
        return "export/" + tenantId + "/" + accountId + "/" + appId + "/" + key + "/" + fileName;
    }
}
