/*
 * Callback trio for a request: a start notice, a parsed result with its HTTP status, or a failure
 * with HTTP status, error code and message.
 */
package hf.lib.http.ifs;

/**
 * ReqOkHttp 的回调：T 为解析后的结果
 */
public interface IOkHttpBase<T> {
    void onStart();

    void onResponse(T t, int httpCode);

    void onFailure(int httpCode, int errorCode, String msgError);
}
