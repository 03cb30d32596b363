/*
 * Writes the response body into the cache file and returns that path only when the write succeeds
 * and the mode is not ONLY_REQUEST_NETWORK. The cache-side parse returns the path unchanged.
 */
package hf.lib.http.bean;

import hf.lib.http.data.ReqMode;

import java.io.InputStream;

public class ImageRequest extends BaseRequest<String> {

    public ImageRequest(String url, ReqMode reqMode, String cachePath) {
        super(url, reqMode, cachePath);
    }

    @Override
    public String parseResponse(String charset, String cachePath) {
        return cachePath;
    }

    @Override
    public String parseResponse(InputStream is, long contentLength, String charset, String modifier) {
        boolean result = writeToFile(is, contentLength, modifier, charset);
        if (result) {
            return reqInfo.isNeedSave() ? reqInfo.getCachePath() : null;
        }
        return null;
    }
}
