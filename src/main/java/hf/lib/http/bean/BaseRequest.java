/*
 * Base for typed requests that wrap a RequestEx, passing url, method, body and header setup to it
 * and turning an OkHttp Response into a result. parseResponse(Response) screens out null, 304 and
 * bodyless responses, then hands the body stream, its length, the charset header and the
 * Last-Modified value to the subclass's stream parser. parseResponse() reads from the cache path
 * instead. Subclasses store data through the writeToFile helpers, which write to the cache path
 * given at construction.
 */
package hf.lib.http.bean;

import hf.lib.data.Empty;
import hf.lib.data.Logger;
import hf.lib.data.StrUtil;
import hf.lib.http.data.HeaderEntry;
import hf.lib.http.data.ReqMode;
import hf.lib.http.util.IO;

import java.io.InputStream;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseRequest<T> extends FRequest<T> {
    /**
     * Holds the url, method, body, headers, charset and cache path; it is created once in the
     * constructor and package-private, so subclasses in this package read it directly.
     */
    RequestEx reqInfo;

    /**
     * A null reqMode is passed on as is, so isNeedSave reports true for such requests.
     */
    public BaseRequest(String url) {
        this(url, null);
    }

    public BaseRequest(String url, ReqMode reqMode) {
        this(url, reqMode, null);
    }

    public BaseRequest(String url, ReqMode reqMode, String absCachePath) {
        reqInfo = new RequestEx(url, reqMode, absCachePath);
    }

    public String getUrl() {
        return reqInfo.getUrl();
    }

    public int getMethod() {
        return reqInfo.getMethod();
    }

    public void setReqMode(ReqMode reqMode) {
        reqInfo.setReqMode(reqMode);
    }

    public void setFileBody(Map<String, ?> map) {
        reqInfo.setFileBody(map);
    }

    public void setFormBody(Map<String, String> map) {
        reqInfo.setFormBody(map);
    }

    public void setHeader(Map<String, String> map) {
        reqInfo.setHeader(map);
    }

    /**
     * Cache-side parse: feeds the stored charset and cache path to the subclass instead of a
     * Response.
     */
    public T parseResponse() throws Exception {
        return parseResponse(reqInfo.getCharset(), reqInfo.getCachePath());
    }

    public abstract T parseResponse(String charset, String path) throws Exception;

    public abstract T parseResponse(InputStream is, long contentLength, String charset, String modifier) throws Exception;

    /**
     * Any exception, including one from the subclass parser, is printed and turned into null, so
     * callers get the same null for a failure, a 304 or a missing body.
     */
    @Override
    public T parseResponse(Response response) {
        try {
            if (response == null) {
                return null;
            }

            // A 304 has no body to parse, so nothing is handed on and nothing is written to the
            // cache.
            if (response.code() == 304) {
                // If-Modified-Since 规则
                return null;
            }

            ResponseBody resBody = response.body();
            if (resBody == null) {
                return null;
            }
            // The charset comes from a header literally named charset, not from Content-Type, and
            // falls back to UTF-8 when absent.
            String charset = response.header("charset", StrUtil.UTF_8);
            // Last-Modified reaches the subclass as the modifier argument, which the writeToFile
            // helpers pass on to IO.saveFile.
            String lastModified = response.header("Last-Modified");
            Logger.i("服务器返回 If-Modified-Since " + lastModified);
            InputStream inputStream = resBody.byteStream();
            return parseResponse(inputStream, resBody.contentLength(), charset, lastModified);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCachePath() {
        return reqInfo.getCachePath();
    }

    public String getCharset() {
        return reqInfo.getCharset();
    }

    public RequestEx getReqInfo() {
        return reqInfo;
    }

    public ReqMode getReqMode() {
        return reqInfo.getReqMode();
    }

    /**
     * Returns the recorded If-Modified-Since for the cache path, or null when no path is set or no
     * record exists; unlike the RequestEx constructor it does not compare the cache file's
     * modification time.
     */
    public String getIfModifiedSince() {
        String path = reqInfo.getCachePath();
        if (!Empty.isEmpty(path)) {
            HeaderEntry hEntry = new HeaderEntry();
            HeaderInfo hInfo = hEntry.getHeaderInfo(path);
            return hInfo != null ? hInfo.sIfModifiedSince : null;
        }
        return null;
    }

    /**
     * Both overloads write to the cache path fixed at construction and return IO.saveFile's
     * success flag.
     */
    boolean writeToFile(String content, String modifier, String charset) {
        return IO.saveFile(reqInfo.getCachePath(), content, modifier, charset);
    }

    boolean writeToFile(InputStream content, long contentLength, String modifier, String charset) {
        return IO.saveFile(reqInfo.getCachePath(), content, contentLength, modifier, charset);
    }
}
