/*
 * Stand-in for the host platform: the attachments of a record's attachment panel. An attachment
 * is a file of the file service stored under attachments/<form id>/<pk>/<panel key>/<file name>
 * (put one there with FileService.upload); getAttachments lists that folder by file name.
 */
package kd.bos.servicehelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {

    /** One map per attachment: name, url (readable through the file service), size. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        String folder = "attachments/" + formId + "/" + pk + "/" + panelKey;
        File[] files = FileServiceFactory.getAttachmentFileService().getFile(folder).listFiles(File::isFile);
        List<Map<String, Object>> attachments = new ArrayList<>();
        if (files == null) {
            return attachments;
        }
        Arrays.sort(files);
        for (File file : files) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", file.getName());
            attachment.put("url", folder + "/" + file.getName());
            attachment.put("size", file.length());
            attachments.add(attachment);
        }
        return attachments;
    }
}
