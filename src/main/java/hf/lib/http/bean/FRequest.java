/*
 * Contract for turning an OkHttp Response into a typed result.
 */
package hf.lib.http.bean;

import okhttp3.Response;

public abstract class FRequest<T> {
    public abstract T parseResponse(Response response) throws Exception;
}
