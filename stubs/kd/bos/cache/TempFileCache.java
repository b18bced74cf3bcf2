/*
 * Stand-in for the host platform: keeps temporary files. A saved file is copied through the file
 * service to tempfile/<id>/<name> under the host.files folder; its URL is that path with
 * "?configKey=tempfile" added (the mark callers look for to tell a temp-file URL), and the file
 * service reads it back. The time-out is not applied: files stay until the folder is cleared.
 */
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    TempFileCache() {
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String path = "tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in)) + "?configKey=tempfile";
    }
}
