/*
 * Stand-in for the host platform: the file service. Every file lives under one folder, system
 * property host.files (default target/host-files). A file's URL is its path under that folder
 * ("export/t/a/app/key/name.xlsx"); anything after a "?" in a URL is not part of the path, so the
 * temp-file URLs of TempFileCache read back here too.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {

    FileService() {
    }

    /** Copies the item's content to its path and returns the URL it reads back from. */
    public String upload(FileItem item) {
        String url = item.getPath().replace('\\', '/');
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        File file = getFile(url);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(getFile(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String url) {
        getFile(url).delete();
    }

    /** The local file (or folder) a URL names, under the host.files folder. */
    public File getFile(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        File root = new File(System.getProperty("host.files", "target/host-files")).getAbsoluteFile();
        File file = new File(root, path);
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                throw new IllegalArgumentException("Not a file of the file service: " + url);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
