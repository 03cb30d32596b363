/*
 * Wraps one OkHttpClient and runs a BaseRequest asynchronously, turning OkHttp outcomes into
 * IOkHttpBase calls. The client is built once per instance, with the platform's default trust
 * manager and fixed timeouts. reqBase validates the request and enqueues the OkHttp request held
 * by the BaseRequest. On reply, handleResponse decides between success (2xx with a body, or 304)
 * and failure, and both post variants take the same path.
 */
package hf.lib.http;

import hf.lib.data.Empty;
import hf.lib.data.Logger;
import hf.lib.http.bean.BaseRequest;
import hf.lib.http.data.ECode;
import hf.lib.http.ifs.IOkHttpBase;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

class ReqOkHttp
{
    private OkHttpClient okClient;

    ReqOkHttp()
    {
        okClient = ssl();
    }

    private OkHttpClient ssl()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        try
        {
            // platform trust store, certificates are verified
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The first trust manager of a factory initialised with a null KeyStore, which uses
            // the platform's default CA store, is paired with a TLS context and passed to OkHttp
            // with its socket factory.
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[]{trustManager}, new SecureRandom());
            SSLSocketFactory ssl = sslContext.getSocketFactory();
            builder.sslSocketFactory(ssl, trustManager);
        }
        catch (Exception e)
        {
            // If any TLS step throws, no socket factory is set and the builder keeps OkHttp's own
            // default TLS setup.
            e.printStackTrace();
        }

        // Connecting gets 10 s, while writing and reading get 30 s each.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        return builder.build();
    }

    private <T> boolean isIllegal(BaseRequest<T> baseRequest, IOkHttpBase<T> iOkHttp)
    {
        // A missing callback, request or URL stops the call, and a callback that is present gets
        // ERR_CODE_PARAMS as both its HTTP code and its error code.
        if (iOkHttp == null || baseRequest == null || Empty.isEmpty(baseRequest.getUrl()))
        {
            if (iOkHttp != null)
            {
                iOkHttp.onFailure(ECode.ERR_CODE_PARAMS, ECode.ERR_CODE_PARAMS, "参数错误");
            }
            return true;
        }
        return false;
    }

    private <T> void onStart(IOkHttpBase<T> iOkHttp)
    {
        if (iOkHttp != null)
        {
            iOkHttp.onStart();
        }
    }

    public <T> void reqBase(BaseRequest<T> baseRequest, IOkHttpBase<T> iOkHttp)
    {
        // onStart fires before validation, so the callback sees onStart even for a call that
        // isIllegal rejects.
        onStart(iOkHttp);
        if (isIllegal(baseRequest, iOkHttp))
        {
            return;
        }

        try
        {
            // newCall takes the okhttp Request held by the BaseRequest; enqueue returns at once,
            // and the callbacks below run on OkHttp's worker threads.
            Call call = okClient.newCall(baseRequest.getReqInfo().getReqInfo());
            call.enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    // Transport failures such as no connection or a timeout report ERR_CODE_IO
                    // with the exception text.
                    iOkHttp.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, e != null ? e.toString() : "服务器出错");
                }

                @Override
                public void onResponse(Call call, Response response)
                {
                    handleResponse(baseRequest, iOkHttp, response);
                }
            });
        }
        catch (Exception e)
        {
            // Exceptions thrown while creating or enqueueing the call are reported at once, on the
            // caller's thread.
            e.printStackTrace();
            iOkHttp.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, "服务器出错");
        }
    }

    /**
     * Behaves exactly like reqBase; the HTTP method comes from the request itself.
     */
    public <T> void postObject(BaseRequest<T> baseRequest, IOkHttpBase<T> iOkHttp)
    {
        reqBase(baseRequest, iOkHttp);
    }

    public <T> void postObjectForm(BaseRequest<T> baseRequest, IOkHttpBase<T> iOkHttp)
    {
        reqBase(baseRequest, iOkHttp);
    }

    private <T> void handleResponse(BaseRequest<T> baseRequest, IOkHttpBase<T> iOkHttp, Response response)
    {
        if (iOkHttp != null)
        {
            boolean isSuccess = false;
            if (response != null)
            {
                Logger.i("Http " + response.code());
                // Success means a 2xx status with a body, or a 304, which OkHttp does not count as
                // successful; for example a 404 fails, while a 304 goes on to parseResponse.
                if (response.isSuccessful())
                {
                    isSuccess = response.body() != null;
                }
                else
                {
                    isSuccess = response.code() == 304;
                }
            }
            else
            {
                Logger.i("Http response null");
            }

            if (isSuccess)
            {
                // On success the open response goes to parseResponse and is not closed here; the
                // status code lets the caller detect a 304.
                iOkHttp.onResponse(baseRequest != null ? baseRequest.parseResponse(response) : null, response.code());
            }
            else
            {
                if (response != null)
                {
                    response.close();
                }
                // Failure passes the HTTP status as httpCode (ERR_CODE_NA when there is no
                // response) but always ERR_CODE_IO as the error code, after closing the response.
                iOkHttp.onFailure(response != null ? response.code() : ECode.ERR_CODE_NA, ECode.ERR_CODE_IO, "服务器出错");
            }
        }
    }
}
