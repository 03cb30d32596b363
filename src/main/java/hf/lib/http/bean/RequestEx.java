/*
 * Wraps an OkHttp Request.Builder together with the method code, charset, cache mode and cache
 * path for one call. The constructor sets up a GET with no-store cache control and an
 * If-Modified-Since header taken from the cache record. After that, the body and header setters
 * change the same builder. getReqInfo and getUrl build a new Request from the builder on each
 * call, so they reflect every setter called before them.
 */
package hf.lib.http.bean;

import hf.lib.data.Empty;
import hf.lib.data.Logger;
import hf.lib.data.StrUtil;
import hf.lib.file.FileUtil;
import hf.lib.http.data.HeaderEntry;
import hf.lib.http.data.ReqMode;

import java.io.File;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestEx {
    /**
     * Method codes reported by getMethod; setFileBody switches to POST and setFormBody to
     * POST_FORM even when their map is empty and no body is attached.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int METHOD_POST_FORM = 2;
    private int iMethod;
    private Request.Builder reqBuilder;
    private String sCharset;
    private String sCachePath;
    private ReqMode reqMode;

    /**
     * 仅当本地记录的文件修改时间与缓存文件一致时，才带上记录的 If-Modified-Since。
     *
     * @param url 请求地址
     * @param reqMode 缓存方式
     * @param cachePath 缓存文件路径
     */
    RequestEx(String url, ReqMode reqMode, String cachePath) {
        this.sCachePath = cachePath;
        this.reqMode = reqMode;
        this.sCharset = StrUtil.UTF_8;
        this.iMethod = METHOD_GET;
        String ifModifiedSince = null;
        HeaderEntry headerEntry = new HeaderEntry();
        HeaderInfo hInfo = headerEntry.getHeaderInfo(cachePath);
        // The recorded value is reused only when the cache file's current modification time, as a
        // decimal string, equals the stored one: stored "1234" with file time 1234L matches, while
        // file time 1235L leaves ifModifiedSince null.
        if (hInfo != null && !Empty.isEmpty(hInfo.sFileLastModified) && !Empty.isEmpty(hInfo.sIfModifiedSince)
                && !Empty.isEmpty(cachePath)) {
            long lastModified = FileUtil.fileLastModify(cachePath);
            if (hInfo.sFileLastModified.equals(lastModified + "")) {
                ifModifiedSince = hInfo.sIfModifiedSince;
            }
        }

        Logger.i("本地缓存文件记录的 If-Modified-Since " + ifModifiedSince);

        // noStore keeps OkHttp's own cache from storing the response, so the only cached copy is
        // the file at the cache path.
        CacheControl.Builder builder = new CacheControl.Builder().noStore();
        reqBuilder = new Request.Builder();
        // The If-Modified-Since header is always added; without a valid recorded value its value
        // is an empty string.
        reqBuilder.get()
                .addHeader("If-Modified-Since", !Empty.isEmpty(ifModifiedSince) ? ifModifiedSince : "")
                .cacheControl(builder.build());
        try {
            reqBuilder.url(url);
        } catch (Exception e) {
            // An empty or malformed url leaves the builder without one; callers then report -1.
            Logger.e("RequestEx url " + e.toString());
        }
    }

    public void setCharset(String sCharset) {
        this.sCharset = sCharset;
    }

    public void setReqMode(ReqMode reqMode) {
        this.reqMode = reqMode;
    }

    /**
     * Builds a multipart form: File values become octet-stream parts named after the file, and
     * other values are sent through toString. Null values and empty keys or strings are skipped.
     * post replaces any body set on the builder earlier.
     */
    public void setFileBody(Map<String, ?> mapBody) {
        iMethod = METHOD_POST;
        if (!Empty.isEmpty(mapBody)) {
            MultipartBody.Builder multiBody = new MultipartBody.Builder();
            multiBody.setType(MultipartBody.FORM);
            Object obj;
            for (Map.Entry<String, ?> entry : mapBody.entrySet()) {
                if (entry != null && null != (obj = entry.getValue())) {
                    if (obj instanceof File) {
                        File file = (File) obj;
                        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
                        multiBody.addFormDataPart(entry.getKey(), file.getName(), fileBody);
                    } else {
                        String key = entry.getKey();
                        String value = entry.getValue().toString();
                        if (!Empty.isEmpty(key) && !Empty.isEmpty(value)) {
                            multiBody.addFormDataPart(key, value);
                        }
                    }
                }
            }
            reqBuilder.post(multiBody.build());
        }
    }

    /**
     * Form-encoded body; entries with an empty key or value are dropped, and an empty map changes
     * the method code but leaves the builder as a GET.
     */
    public void setFormBody(Map<String, String> mapBody) {
        iMethod = METHOD_POST_FORM;
        if (!Empty.isEmpty(mapBody)) {
            FormBody.Builder formBody = new FormBody.Builder();
            for (Map.Entry<String, String> entry : mapBody.entrySet()) {
                if (entry != null) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!Empty.isEmpty(key) && !Empty.isEmpty(value)) {
                        formBody.add(key, value);
                    }
                }
            }
            reqBuilder.post(formBody.build());
        }
    }

    /**
     * addHeader appends, so repeated calls or a name already present, such as the constructor's
     * If-Modified-Since, give duplicate headers rather than replacing them.
     */
    public void setHeader(Map<String, String> mapHeader) {
        if (!Empty.isEmpty(mapHeader)) {
            for (Map.Entry<String, String> entry : mapHeader.entrySet()) {
                if (entry != null) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    if (!Empty.isEmpty(name) && !Empty.isEmpty(value)) {
                        reqBuilder.addHeader(name, value);
                    }
                }
            }
        }
    }

    /**
     * True for every mode except ONLY_REQUEST_NETWORK, including a null mode.
     */
    public boolean isNeedSave() {
        return reqMode != ReqMode.ONLY_REQUEST_NETWORK;
    }

    public int getMethod() {
        return iMethod;
    }

    public String getCharset() {
        return sCharset;
    }

    /**
     * Returns null when the builder has no url, since getReqInfo then yields null.
     */
    public String getUrl() {
        Request req = getReqInfo();
        if (req != null) {
            HttpUrl url = req.url();
            return url != null ? url.toString() : null;
        }
        return null;
    }

    public String getCachePath() {
        return sCachePath;
    }

    public Request getReqInfo() {
        // Builds a fresh Request on each call, reflecting every setter applied so far; null
        // without a url.
        try {
            return reqBuilder.build();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public ReqMode getReqMode() {
        return reqMode;
    }
}
