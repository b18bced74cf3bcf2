/* Stand-in for the host platform: hands out the file service (one for the whole process). */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT_SERVICE = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_SERVICE;
    }
}
