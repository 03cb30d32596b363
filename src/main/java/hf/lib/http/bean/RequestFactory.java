/*
 * Static entry points that construct the request types and apply bodies and headers in a fixed
 * order: construct, then set the body, then the headers. The overloads chain, so each header
 * variant reuses its body variant, which reuses getStringRequest. Because the RequestEx setters
 * change the method code even for an empty map, the file and form builders always report POST or
 * POST_FORM.
 */
package hf.lib.http.bean;

import hf.lib.http.data.ReqMode;

import java.util.Map;

public class RequestFactory {
    public static StringRequest getStringRequest(String url, ReqMode reqMode, String cachePath, String aesKey) {
        return new StringRequest(url, reqMode, cachePath, aesKey);
    }

    public static StringRequest getFileStringRequest(String url, ReqMode reqMode, String cachePath, String aesKey,
                                                     Map<String, ?> mapBody) {
        StringRequest sRequest = getStringRequest(url, reqMode, cachePath, aesKey);
        sRequest.setFileBody(mapBody);
        return sRequest;
    }

    /**
     * Headers are added after the multipart body; both go into the same builder, so the resulting
     * request carries both.
     */
    public static StringRequest getFileStringRequest(String url, ReqMode reqMode, String cachePath, String aesKey,
                                                     Map<String, ?> mapBody, Map<String, String> mapHeader) {
        StringRequest sRequest = getFileStringRequest(url, reqMode, cachePath, aesKey, mapBody);
        sRequest.setHeader(mapHeader);
        return sRequest;
    }

    public static StringRequest getFormStringRequest(String url, ReqMode reqMode, String cachePath, String aesKey,
                                                     Map<String, String> mapBody) {
        StringRequest sRequest = getStringRequest(url, reqMode, cachePath, aesKey);
        sRequest.setFormBody(mapBody);
        return sRequest;
    }

    /**
     * Same chain as the file variant, with a form-encoded body in place of multipart.
     */
    public static StringRequest getFormStringRequest(String url, ReqMode reqMode, String cachePath, String aesKey,
                                                     Map<String, String> mapBody, Map<String, String> mapHeader) {
        StringRequest sRequest = getFormStringRequest(url, reqMode, cachePath, aesKey, mapBody);
        sRequest.setHeader(mapHeader);
        return sRequest;
    }

    public static InputStreamRequest getInputStreamRequest(String url, ReqMode reqMode, String cacheFile) {
        return new InputStreamRequest(url, reqMode, cacheFile);
    }

    /**
     * Images always use NONE_CACHE_REQUEST_NETWORK, so isNeedSave is true and a successful write
     * returns the cache path.
     */
    public static ImageRequest getImageRequest(String url, String cachePath) {
        return new ImageRequest(url, ReqMode.NONE_CACHE_REQUEST_NETWORK, cachePath);
    }
}
