/*
 * Reads a response as text, writes an AESJava-encrypted copy to the cache file and returns the
 * plain text. The cache-side parse reads the file back through IO.read with the same key.
 */
package hf.lib.http.bean;

import hf.lib.data.AESJava;
import hf.lib.data.Empty;
import hf.lib.data.StrUtil;
import hf.lib.http.data.ReqMode;
import hf.lib.http.util.IO;

import java.io.InputStream;

public class StringRequest extends BaseRequest<String> {
    private String sAesKey;

    StringRequest(String url, ReqMode reqMode, String cacheFile, String aesKey) {
        super(url, reqMode, cacheFile);
        sAesKey = aesKey;
    }

    @Override
    public String parseResponse(InputStream is, long contentLength, String charset, String modifier) {
        String content = StrUtil.getString(is, charset);
        // Empty content is returned without writing, so any existing cache file is left untouched.
        if (!Empty.isEmpty(content)) {
            writeToFile(new AESJava(sAesKey).encrypt(content), modifier, charset);
        }
        return content;
    }

    @Override
    public String parseResponse(String charset, String cachePath) {
        return IO.read(cachePath, charset, sAesKey);
    }
}
