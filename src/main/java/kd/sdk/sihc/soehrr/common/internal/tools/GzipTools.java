/*
 * Turns JSON text and serializable objects into strings of the form "base64" followed by the
 * Base64 of gzip output, and back again. compressJson and uncompressJson handle UTF-8 text, and
 * toByteSerialized and fromByteSerialized handle Java serialization. All four share the private
 * gzip and gunzip steps and rethrow I/O failures as UncheckedIOException.
 */
package kd.sdk.sihc.soehrr.common.internal.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * 压缩工具：报表json以"base64"加GZIP压缩内容的Base64存储；缓存对象以同样方式存放其序列化内容
 */
public final class GzipTools {

    /**
     * Marks the start of the Base64 payload. uncompressJson rejects strings that lack it, while
     * fromByteSerialized strips that many characters without checking.
     */
    private static final String PREFIX = "base64";

    private GzipTools() {
    }

    /**
     * 压缩json，空值原样返回
     */
    public static String compressJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return json;
        }
        return PREFIX + Base64.getEncoder().encodeToString(gzip(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 解压json，空值原样返回
     */
    public static String uncompressJson(String compressJson) {
        if (StringUtils.isEmpty(compressJson)) {
            return compressJson;
        }
        // Plain or foreign content fails here rather than during Base64 decoding, and the message
        // shows at most 40 characters of it.
        if (!compressJson.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not a compressed json: " + StringUtils.abbreviate(compressJson, 40));
        }
        return new String(gunzip(Base64.getDecoder().decode(compressJson.substring(PREFIX.length()))),
            StandardCharsets.UTF_8);
    }

    /**
     * 对象序列化并压缩为字符串，可放入页面缓存或自定义参数
     */
    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objOut = new ObjectOutputStream(out)) {
            // Closing the ObjectOutputStream when the try block ends flushes it, so out holds
            // every byte before it is compressed below.
            objOut.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return PREFIX + Base64.getEncoder().encodeToString(gzip(out.toByteArray()));
    }

    /**
     * toByteSerialized的反向：还原对象，空值返回null
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromByteSerialized(String serialized) {
        if (StringUtils.isEmpty(serialized)) {
            return null;
        }
        // The prefix is cut by length and not checked, so any six leading characters are dropped
        // before decoding.
        byte[] bytes = gunzip(Base64.getDecoder().decode(serialized.substring(PREFIX.length())));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] bytes) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
