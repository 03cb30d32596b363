/*
 * Streams the response body into the cache file and returns its path only if the write succeeds
 * and the mode is not ONLY_REQUEST_NETWORK; otherwise null. The cache-side parse returns the given
 * path.
 */
package hf.lib.http.bean;

import hf.lib.http.data.ReqMode;

import java.io.InputStream;

public class InputStreamRequest extends BaseRequest<String> {

    InputStreamRequest(String url, ReqMode reqMode, String cacheFile) {
        super(url, reqMode, cacheFile);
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
