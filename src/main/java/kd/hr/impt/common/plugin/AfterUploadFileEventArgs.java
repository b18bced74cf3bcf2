/*
 * Lets a plugin rewrite an uploaded import file. The original is read from the attachment file
 * service by its server URL, and a replacement is written into a local temp file; that file is
 * then uploaded and the local copy removed. Calls must go in order: getOutputStream sets
 * localPath, and uploadFile relies on it and on filename, so calling uploadFile first passes a
 * null path. newFileInfo keeps the map returned by the upload.
 */
package kd.hr.impt.common.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.FileUtils;

/**
 *
 * File附件上传后事件参数
 *
 */
@SdkPublic(scriptName = "上传导入文件后事件")
public class AfterUploadFileEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 8418257698272259499L;

    private static final Log LOGGER = LogFactory.getLog(AfterUploadFileEventArgs.class);

    private String sourceFileServerUrl;

    private String filename;

    private String localPath;

    private Map<String, String> newFileInfo;

    public AfterUploadFileEventArgs(String extParams) {
        super(extParams);
    }

    public String getSourceFileServerUrl() {
        return sourceFileServerUrl;
    }

    public void setSourceFileServerUrl(String sourceFileServerUrl) {
        this.sourceFileServerUrl = sourceFileServerUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Map<String, String> getNewFileInfo() {
        return newFileInfo;
    }

    public void setNewFileInfo(Map<String, String> newFileInfo) {
        this.newFileInfo = newFileInfo;
    }

    /**
     * 获取源文件流
     */
    public InputStream getSourceFileInputStream() {
        // Opens a new stream from the attachment file service on each call; the caller owns the
        // stream and must close it.
        FileService service = FileServiceFactory.getAttachmentFileService();
        return service.getInputStream(sourceFileServerUrl);
    }

    /**
     * 获取目的文件流
     *
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
        // The temp file name is the random UUID prefix, digits chosen by the JDK, then the suffix
        // exactly as given. The file is placed in the default temp directory.
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        // Records the path for uploadFile and deleteLocalFile; each call makes a new temp file and
        // replaces the path of the one before.
        localPath = tempFile.getPath();
        // The caller must close this stream before calling uploadFile so that all written bytes
        // are on disk.
        return FileUtils.openOutputStream(tempFile);
    }

    /**
     * 上传处理后的文件至文件服务器
     *
     * @throws Exception
     */
    public Map<String, String> uploadFile() throws Exception {
        // If the upload throws, the method exits before deletion and the local temp file is left
        // in place.
        newFileInfo = ImportFileUtil.uploadFile(filename, localPath);
        deleteLocalFile();
        return newFileInfo;
    }

    private void deleteLocalFile() {
        // Deletion failures never reach the caller: a FileSystemException is logged at info level
        // and any other Throwable as an error, so uploadFile still returns the upload result.
        try {
            ImportFileUtil.deleteLocalTempFile(localPath);
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        } catch (Throwable e) {
            LOGGER.error(e);
        }
    }
}
