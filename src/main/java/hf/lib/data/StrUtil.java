/*
 * Provides uppercase and lowercase MD5 hex digests of UTF-8 text, and drains an InputStream into a
 * string. getMD5Lower only lowercases getMD5Upper's result, so both return null together on null
 * input or on a digest failure.
 */
package hf.lib.data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class StrUtil {
    public static final String UTF_8 = "UTF-8";

    /** 小写的 MD5 十六进制串 */
    public static String getMD5Lower(String s) {
        String md5 = getMD5Upper(s);
        return md5 == null ? null : md5.toLowerCase();
    }

    /** 大写的 MD5 十六进制串，null 时为 null */
    public static String getMD5Upper(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] bs = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder(bs.length * 2);
            for (byte b : bs) {
                // Masking keeps each byte non-negative, so a byte of -1 prints as FF. A 16-byte
                // digest gives 32 hex characters.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 读取整个输入流为字符串，字符集为空时使用"UTF-8"，失败时为null */
    public static String getString(InputStream is, String charset) {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // An empty or null charset decodes as UTF-8.
            return out.toString(Empty.isEmpty(charset) ? UTF_8 : charset);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on success and on failure alike, so the caller gives it up by
            // calling this method.
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
