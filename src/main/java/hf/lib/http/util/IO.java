/*
 * File helpers built on Okio for the HTTP cache: reading a file as text, bytes or a stream, and
 * writing text, bytes or a stream. Every write first creates the parent directory and fills a
 * ".hf" temporary file beside the target. The temporary file is renamed onto the target only after
 * it is fully written. saveFile also writes a metadata record through HeaderEntry once the data
 * file is in place. Errors are printed and turned into null or false.
 */
package hf.lib.http.util;

import hf.lib.data.AESJava;
import hf.lib.data.Empty;
import hf.lib.data.StrUtil;
import hf.lib.file.FileUtil;
import hf.lib.http.bean.HeaderInfo;
import hf.lib.http.data.HeaderEntry;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

public class IO {

    /** 从文件中读取消息 */
    public static String read(String filePath) {
        return read(filePath, null, null);
    }
    public static String read(String filePath, String charset) {
        return read(filePath, charset, null);
    }

    /**
     * 从文件中读取消息
     * @param filePath 文件路径
     * @param charset 字符集，为空时使用"UTF-8"
     * @param encryptKey 解密密钥，为空时不解密
     * @return 读取的消息，失败时为null
     */
    public static String read(String filePath, String charset, String encryptKey) {
        // An empty path returns null before the file system is touched.
        if (Empty.isEmpty(filePath)) {
            return null;
        }
        BufferedSource bufferedSource = null;
        try {
            File sourceFile = new File(filePath);
            bufferedSource = Okio.buffer(Okio.source(sourceFile));
            // A null or empty charset decodes as UTF-8.
            String msg = bufferedSource.readString(Charset.forName(Empty.isEmpty(charset) ? StrUtil.UTF_8 : charset));
            // With a key, the decoded text is treated as AESJava ciphertext and replaced by its
            // decryption. Without a key it is returned as read.
            msg = Empty.isEmpty(encryptKey) ? msg : new AESJava(encryptKey).decrypt(msg, charset);
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedSource);
        }
        return null;
    }

    /** 获取原始二进制数据 */
    public static byte[] readToBytes(String filePath) {
        if (Empty.isEmpty(filePath)) {
            return null;
        }
        BufferedSource bufferedSource = null;
        try {
            File sourceFile = new File(filePath);
            bufferedSource = Okio.buffer(Okio.source(sourceFile));
            return bufferedSource.readByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedSource);
        }
        return null;
    }


    public static InputStream readToInputStream(String filePath) {
        if (Empty.isEmpty(filePath)) {
            return null;
        }
        BufferedSource bufferedSource = null;
        byte[] bytes;
        try {
            File sourceFile = new File(filePath);
            bufferedSource = Okio.buffer(Okio.source(sourceFile));
            bytes = bufferedSource.readByteArray();
            // An empty file yields null rather than an empty stream. The whole file is loaded into
            // memory, and the file itself is closed in finally before the caller reads the stream.
            if (Empty.isEmpty(bytes)) {
                return null;
            }
            return new ByteArrayInputStream(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedSource);
        }
        return null;
    }

    /** 保存字符串文件 */
    public static boolean write(String filePath, String msg) {
        return write(filePath, msg, null);
    }
    
    /** 保存字符串文件 */
    public static boolean write(String filePath, String msg, String encryptKey) {
        // Text written through the public overloads is always encoded as UTF-8.
        return write(filePath, msg, StrUtil.UTF_8, encryptKey);
    }
    
    /** 往文件中写入消息 */
    private static boolean write(String filePath, String msg, String charset, String encryptKey) {
        // A null message fails, but an empty one is written as an empty file.
        if (Empty.isEmpty(filePath) || msg == null) {
            return false;
        }
        BufferedSink bufferedSink = null;
        try {
            if (!mkdirs(filePath)) {
                return false;
            }
            // Writing goes to path + ".hf" first, so a write that fails leaves the existing target
            // file as it was.
            File tmpFile = new File(filePath + ".hf");
            bufferedSink = Okio.buffer(Okio.sink(tmpFile));
            bufferedSink.writeString(Empty.isEmpty(encryptKey) ? msg : new AESJava(encryptKey).encrypt(msg, charset), Charset.forName(Empty.isEmpty(charset) ? StrUtil.UTF_8 : charset));
            bufferedSink.flush();
            // The flush above puts the buffered text on disk under the temporary name before the
            // rename. The result is whatever renameTo reports.
            return tmpFile.renameTo(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedSink);
        }
        return false;
    }
    
    /** 保存输入流到文件 */
    private static boolean write(String filePath, InputStream stream, long contentLength) {
        if (Empty.isEmpty(filePath) || stream == null) {
            return false;
        }
        BufferedSource bufferedSource = null;
        Sink sink = null;
        try {
            if (!mkdirs(filePath)) {
                return false;
            }
            File tmpFile = new File(filePath + ".hf");
            bufferedSource = Okio.buffer(Okio.source(stream));
            // Copies the whole stream into the temporary file before its size is checked.
            bufferedSource.readAll(sink = Okio.sink(tmpFile));
            // A positive contentLength must equal the bytes written, e.g. 1024 expected but 1000
            // written fails. An unknown length (zero or negative) is accepted if anything was
            // written. An empty result always fails.
            if ((contentLength > 0 && contentLength != tmpFile.length()) || tmpFile.length() <= 0) {
                return false;
            }
            return tmpFile.renameTo(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is closed here on every path, so it cannot be reused after
                // saveFile.
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeQuietly(bufferedSource);
            closeQuietly(sink);
        }
        return false;
    }
    
    /** 保存二进制文件 */
    public static boolean write(String filePath, byte[] bs) {
        // Unlike text, an empty byte array is rejected.
        if (Empty.isEmpty(filePath) || Empty.isEmpty(bs)) {
            return false;
        }
        BufferedSink bufferedSink = null;
        try {
            if (!mkdirs(filePath)) {
                return false;
            }
            File tmpFile = new File(filePath + ".hf");
            bufferedSink = Okio.buffer(Okio.sink(tmpFile));
            bufferedSink.write(bs);
            bufferedSink.flush();
            // The size check catches a short write before the temporary file replaces the target.
            if (bs.length != tmpFile.length()) {
                return false;
            }
            return tmpFile.renameTo(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedSink);
        }
        return false;
    }

    /** 创建文件夹 */
    private static boolean mkdirs(String filePath) {
        // The parent directory is everything before the last separator. A path with no separator
        // makes substring throw, which the callers' catch blocks turn into false.
        File fDir = new File(filePath.substring(0, filePath.lastIndexOf(File.separator)));
        return fDir.exists() || fDir.mkdirs();
    }

    /** 安静关闭流 */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a downloaded body and, only if that succeeds, writes its metadata record. The returned
     * flag does not reflect whether the record write worked.
     */
    public static boolean saveFile(String filePath, 
                                   InputStream stream, 
                                   long contentLength, 
                                   String ifModifiedSinceHeader,
                                   String charset) {
        boolean isSuc = write(filePath, stream, contentLength);
        if (isSuc) {
            writeHeaderInfo(filePath, ifModifiedSinceHeader, charset);
        }
        return isSuc;
    }

    public static boolean saveFile(String filePath,
                                   String msg, 
                                   String ifModifiedSinceHeader,
                                   String charset) {
        // Unlike the public write overloads, this uses the given charset (UTF-8 when empty) and
        // never encrypts.
        boolean isSuc = write(filePath, msg, charset, null);
        if (isSuc) {
            writeHeaderInfo(filePath, ifModifiedSinceHeader, charset);
        }
        return isSuc;
    }

    /**
     * Builds the record at HeaderEntry.convert(filePath), holding the validator header, the
     * charset and the data file's modification time. That time is read after the data write, so it
     * matches the saved file.
     */
    private static boolean writeHeaderInfo(String filePath,
                                           String ifModifiedSinceHeader,
                                           String charset) {
        if (!Empty.isEmpty(filePath)) {
            HeaderEntry headerEntry = new HeaderEntry();
            HeaderInfo headerInfo = new HeaderInfo();
            headerInfo.sHeaderFilePath = headerEntry.convert(filePath);
            headerInfo.sCharset = charset;
            headerInfo.sIfModifiedSince = ifModifiedSinceHeader;
            long lastModified = FileUtil.fileLastModify(filePath);
            // A modification time of zero or less is stored as an empty field, e.g. 0 gives "".
            headerInfo.sFileLastModified = "" + (lastModified > 0 ? lastModified : "");
            return headerEntry.saveHeaderInfo(headerInfo);
        }
        return false;
    }

}
