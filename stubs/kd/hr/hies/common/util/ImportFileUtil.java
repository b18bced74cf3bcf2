/*
 * Stand-in for the host platform: moves import files between the file service and local disk. A download copies
 * the bytes behind a file-service URL (attachment, temp file or upload) to a local file under
 * <host.files>/localtemp/<id>/<name> and returns its path; an upload stores a local file through the file service
 * under import/<upload id>/<name> and returns its URL.
 */
package kd.hr.hies.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class ImportFileUtil {

    /** Folder under host.files that holds the local copies. */
    private static final String LOCAL_FOLDER = "localtemp";

    /** Folder under host.files, as a file-service path, that holds the uploaded import files. */
    static final String UPLOAD_FOLDER = "import";

    /** Copies the file behind a file-service URL to a local file and returns the local path. */
    public static String downloadFile(String url) throws IOException {
        File local = newLocalFile(getFileName(url));
        try (InputStream in = openStream(url)) {
            Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            deleteLocalTempFile(local.getPath());
            throw e;
        }
        return local.getAbsolutePath();
    }

    /** Copies a temp file (a TempFileCache URL) to a local file and returns the local path. */
    public static String downloadTempFile(String url) throws IOException {
        return downloadFile(url);
    }

    /** Copies a file of an attachment panel to a local file and returns the local path. */
    public static String downloadAttachPanelFileToDisk(String url) throws IOException {
        return downloadFile(url);
    }

    /** Stores a copy of the file behind the URL under the given file name and returns the copy's URL. */
    public static String downloadRenameFile(String url, String fileName) throws IOException {
        String path = "download/" + newId() + "/" + fileName;
        try (InputStream in = openStream(url)) {
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
        }
    }

    /**
     * Stores a local file through the file service. Returns serverUrl (the stored file's URL), uploadId (the id it
     * is kept under) and clientUrl (the URL a client reads it from: the same URL).
     */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        String uploadId = newId();
        String path = UPLOAD_FOLDER + "/" + uploadId + "/" + fileName;
        String url;
        try (InputStream in = new FileInputStream(localPath)) {
            url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
        }
        Map<String, String> ret = new HashMap<>(4);
        ret.put("serverUrl", url);
        ret.put("uploadId", uploadId);
        ret.put("clientUrl", url);
        return ret;
    }

    /** Deletes a local copy and its folder when that is left empty; a blank path does nothing. */
    public static void deleteLocalTempFile(String localPath) throws IOException {
        if (localPath == null || localPath.trim().isEmpty()) {
            return;
        }
        File file = new File(localPath);
        Files.deleteIfExists(file.toPath());
        File folder = file.getParentFile();
        if (folder != null && LOCAL_FOLDER.equals(folder.getParentFile() == null ? null : folder.getParentFile().getName())) {
            String[] rest = folder.list();
            if (rest != null && rest.length == 0) {
                Files.deleteIfExists(folder.toPath());
            }
        }
    }

    private static InputStream openStream(String url) throws IOException {
        try {
            return FileServiceFactory.getAttachmentFileService().getInputStream(url);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /** The file name a URL ends in (the text after the last "/", without any "?..."). */
    private static String getFileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static File newLocalFile(String fileName) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        File folder = service.getFile(LOCAL_FOLDER + "/" + newId());
        Files.createDirectories(folder.toPath());
        return new File(folder, fileName);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
