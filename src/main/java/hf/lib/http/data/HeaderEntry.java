/*
 * Saves and reads a small metadata record kept beside a cached file, and pulls parameters out of a
 * response's Content-Type header. The record path is the cached file path plus a fixed suffix.
 * saveHeaderInfo writes three "&"-joined fields through IO.write, and getHeaderInfo reads them
 * back through IO.read in the same order, so the two must change together. Failures are printed
 * and returned as null or false.
 */
package hf.lib.http.data;

import hf.lib.data.Empty;
import hf.lib.data.StrUtil;
import hf.lib.http.bean.HeaderInfo;
import hf.lib.http.util.IO;

import java.util.StringTokenizer;

import okhttp3.Headers;

public class HeaderEntry {

    /**
     * Suffix that turns a cached file path into its record path, e.g. "a/b.json" becomes
     * "a/b.json.0".
     */
    private final String ENTRY_METADATA = ".0";

    public String convert(String sSrcFilePath) {
        return Empty.isEmpty(sSrcFilePath) ? null : sSrcFilePath + ENTRY_METADATA;
    }

    public HeaderInfo getHeaderInfo(String sSrcFilePath) {
        try {
            String sData = IO.read(convert(sSrcFilePath));
            if (Empty.isEmpty(sData)) {
                return null;
            }
            // Fields are positional: If-Modified-Since, file last-modified, then charset. A stored
            // "&123&GBK" splits into ["", "123", "GBK"], because split keeps leading empty
            // strings. A record with fewer than three parts is treated as unreadable.
            String[] sArr = sData.split("&");
            if (Empty.isEmpty(sArr) || sArr.length < 3) {
                return null;
            }
            HeaderInfo headerInfo = new HeaderInfo();
            headerInfo.sIfModifiedSince = Empty.isEmpty(sArr[0]) ? "" : sArr[0];
            headerInfo.sFileLastModified = Empty.isEmpty(sArr[1]) ? "" : sArr[1];
            // A missing charset falls back to UTF-8, matching what saveHeaderInfo writes.
            headerInfo.sCharset = Empty.isEmpty(sArr[2]) ? StrUtil.UTF_8 : sArr[2];
            return headerInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean saveHeaderInfo(HeaderInfo headerInfo) {
        try {
            if (headerInfo == null || Empty.isEmpty(headerInfo.sHeaderFilePath)) {
                return false;
            }
            // Empty fields are written as empty text so positions stay fixed. The charset slot is
            // never empty, so String.split on read cannot drop the earlier empty fields as
            // trailing ones.
            String sMsg = (Empty.isEmpty(headerInfo.sIfModifiedSince) ? "" : headerInfo.sIfModifiedSince) +
                    "&" +
                    (Empty.isEmpty(headerInfo.sFileLastModified) ? "" : headerInfo.sFileLastModified) +
                    "&" +
                    (Empty.isEmpty(headerInfo.sCharset) ? StrUtil.UTF_8 : headerInfo.sCharset);
            return IO.write(headerInfo.sHeaderFilePath, sMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String getContentType(Headers resp) {
        return resp == null ? null : resp.get("Content-Type");
    }

    /**
     * Finds a "name=value" parameter of Content-Type by case-insensitive name. For "text/html;
     * charset=GBK" and "charset", the first chunk has no "=" and is skipped, and the second trims
     * to "charset" and returns "GBK".
     */
    public String parseHeaderValue(Headers resp, String sNeedleValue) {
        String sContentType = getContentType(resp);
        if (!Empty.isEmpty(sContentType)) {
            StringTokenizer tokenizer = new StringTokenizer(sContentType, ";");
            while (tokenizer.hasMoreElements()) {
                String sChunk = tokenizer.nextToken();
                if (Empty.isEmpty(sChunk)) {
                    continue;
                }
                String[] sChunkArr = sChunk.split("=");
                if (Empty.isEmpty(sChunkArr) || sChunkArr.length != 2) {
                    continue;
                }
                String sHaystackName = sChunkArr[0];
                if (Empty.isEmpty(sHaystackName)) {
                    continue;
                }
                String sHaystackValue = sChunkArr[1];
                if (Empty.isEmpty(sHaystackValue)) {
                    continue;
                }
                if (sNeedleValue.equalsIgnoreCase(sHaystackName.trim())) {
                    return sHaystackValue.trim();
                }
            }
        }
        // Returns an empty string, not null, when the header is absent or no parameter matches.
        return "";
    }

}
