/*
 * Stand-in for the host platform: the file server. An upload is kept in a local folder
 * (target/fileservice) and its URL is the kept file's path, which reads it back; the upload
 * control's temporary URLs are local paths too. The data file's "$files" (URL -> JSON content)
 * seeds files at the start of a run.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

public final class FileService {

    private static final File ROOT = new File("target/fileservice");

    private FileService() {
    }

    /** Keeps the content under the name and returns its URL. */
    public static String upload(String fileName, InputStream in) throws IOException {
        File file = new File(new File(ROOT, UUID.randomUUID().toString()), fileName);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String url = ROOT.getPath() + "/" + file.getParentFile().getName() + "/" + fileName;
        Host.print("[file] upload " + fileName);
        return url;
    }

    /** Reads a URL back. */
    public static InputStream getInputStream(String url) throws IOException {
        if (url == null || !new File(url).isFile()) {
            throw new IOException("no file at " + url);
        }
        return new FileInputStream(url);
    }

    /** Deletes a file that the service keeps; other URLs are not its own and stay. */
    public static void delete(String url) {
        File file = url == null ? null : new File(url);
        if (file != null && file.getAbsolutePath().startsWith(ROOT.getAbsolutePath()) && file.delete()) {
            Host.print("[file] delete " + file.getName());
        }
    }

    /** Writes the seeded files of a data file (URL -> JSON content). */
    public static void seed(Map<String, Object> files) {
        if (files == null) {
            return;
        }
        files.forEach((url, content) -> {
            try {
                File file = new File(url);
                file.getAbsoluteFile().getParentFile().mkdirs();
                Files.write(file.toPath(), JSON.toJSONString(content).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
