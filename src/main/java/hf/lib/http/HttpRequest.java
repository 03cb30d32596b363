/*
 * Runs cached HTTP requests for strings, streams and images, and sends each result to every caller
 * waiting on the same URL. Each public req or post method builds a BaseRequest through
 * RequestFactory and funnels into reqBase. There the caller gets a fresh UUID tag, the request is
 * validated, the disk cache is served or skipped according to the ReqMode, and the callback is
 * registered in htIBase. Only the first callback registered for a URL starts the network call
 * through ReqOkHttp, and later ones wait in the same table. When the call ends, onSuccess or
 * onError removes the URL's table and notifies every waiting callback with its own tag.
 */
package hf.lib.http;

import android.content.Context;

import hf.lib.data.Empty;
import hf.lib.data.Logger;
import hf.lib.data.StrUtil;
import hf.lib.file.FileUtil;
import hf.lib.http.bean.BaseRequest;
import hf.lib.http.bean.HeaderInfo;
import hf.lib.http.bean.RequestEx;
import hf.lib.http.bean.RequestFactory;
import hf.lib.http.bean.StringRequest;
import hf.lib.http.data.ECode;
import hf.lib.http.data.HeaderEntry;
import hf.lib.http.data.ReqMode;
import hf.lib.http.ifs.IOkHttpBase;
import hf.lib.http.ifs.IReqAsync;
import hf.lib.http.util.KeysFactory;
import hf.lib.sim.SIMMng;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class HttpRequest
{
    /**
     * ORDER_NA means the request is settled without the network (answered from cache, failed, or
     * ignored), while ORDER_NETWORK means it must go on to a network call.
     */
    private final int ORDER_NA = 0;
    private final int ORDER_NETWORK = 1;
    private Context ctx;
    private ReqOkHttp reqOkHttp;
    private String sAesKey;
    /**
     * Maps a URL key to the callbacks waiting on it, each mapped to the tag it got from start;
     * Hashtable rejects null keys and values, which holds because callbacks are null-checked and
     * tags are always UUIDs.
     */
    private Hashtable<String, Hashtable<IReqAsync.IReqBase, Object>> htIBase;

    public HttpRequest(Context ctx)
    {
        this.ctx = ctx;
        this.reqOkHttp = new ReqOkHttp();
        this.htIBase = new Hashtable<>();
    }

    public String getAesKey()
    {
        // The key is loaded from KeysFactory once and then reused; while it stays empty each call
        // asks again, and with no Context the current value is returned as it is.
        if (ctx != null && Empty.isEmpty(sAesKey))
        {
            sAesKey = KeysFactory.getCacheAesKey(ctx);
        }
        return sAesKey;
    }

    /**
     * 添加回调
     *
     * @param urlKey url
     * @param iReq   回调
     * @return true：该url第一次加入
     */
    private <T> boolean putOnReqListener(String urlKey, IReqAsync.IReqBase<T> iReq, Object tag)
    {
        boolean returnResult = false;
        // Registering the same callback twice for one URL keeps a single entry and replaces its
        // tag.
        if (!Empty.isEmpty(urlKey) && iReq != null)
        {
            Hashtable<IReqAsync.IReqBase, Object> table = getOnReqListenerMap(urlKey);
            // A missing table means no request for this URL is in flight, so the caller must start
            // one. A null callback registers nothing and yields false, so no network call follows.
            if (table == null)
            {
                htIBase.put(urlKey, table = new Hashtable<>());
                // 是否第一次加入
                returnResult = true;
            }
            table.put(iReq, tag);
        }
        return returnResult;
    }

    /**
     * 获取回调
     *
     * @param urlKey url
     * @return 回调及其tag
     */
    private Hashtable<IReqAsync.IReqBase, Object> getOnReqListenerMap(String urlKey)
    {
        return !Empty.isEmpty(urlKey) ? htIBase.get(urlKey) : null;
    }

    /**
     * 拔取回调
     *
     * @param urlKey url
     * @return 回调及其tag
     */
    private Hashtable<IReqAsync.IReqBase, Object> pullOnReqListener(String urlKey)
    {
        // Removing the table, rather than only reading it, means a later request for the same URL
        // starts a new network call instead of joining one that has finished.
        return !Empty.isEmpty(urlKey) ? htIBase.remove(urlKey) : null;
    }

    /**
     * 根据链接获取String类型的数据(走缓存<默认模式：让网络去请求>)
     *
     * @param sUrl     链接
     * @param iReq     String获取回调
     */
    public void reqString(String sUrl, IReqAsync.OnReqStringListener iReq)
    {
        // The cache file name is the lowercase MD5 of the URL, placed under the value folder of
        // the app cache directory.
        reqString(sUrl, iReq, getDefaultStringCachePath(StrUtil.getMD5Lower(sUrl)));
    }

    /**
     * 根据链接获取String类型的数据(走缓存<默认模式：让网络去请求>)
     *
     * @param sUrl     链接
     * @param iReq     String获取回调
     * @param strAbsCachePath     自定义缓存路径(绝对路径)
     */
    public void reqString(String sUrl, IReqAsync.OnReqStringListener iReq, String strAbsCachePath)
    {
        reqString(sUrl, iReq, ReqMode.REQUEST_NETWORK_BY_CACHE, strAbsCachePath);
    }

    /**
     * 根据链接获取String类型的数据(走缓存)
     *
     * @param sUrlKey  链接
     * @param iReq     String获取回调
     * @param reqMode  缓存模式
     * @param strAbsCachePath    自定义缓存路径(绝对路径)
     */
    public void reqString(String sUrlKey, IReqAsync.OnReqStringListener iReq, ReqMode reqMode, String strAbsCachePath)
    {
        // An empty custom path falls back to the default string cache path for this URL.
        StringRequest stringRequest = RequestFactory.getStringRequest(sUrlKey, reqMode,
                Empty.isEmpty(strAbsCachePath) ? getDefaultStringCachePath(StrUtil.getMD5Lower(sUrlKey)) : strAbsCachePath,
                getAesKey());
        reqBase(stringRequest, iReq);
    }

    /**
     * 根据链接获取输入流
     *
     * @param sUrl      链接
     * @param iReq      输入流获取回调
     * @param reqMode   请求模式
     * @param cachePath 缓存路径(绝对路径)
     */
    public void reqIO(String sUrl, IReqAsync.OnReqIOListener iReq, ReqMode reqMode, String cachePath)
    {
        // No default cache path is supplied here, so the rule in checkAll on empty cache paths
        // applies to cachePath as given.
        reqBase(RequestFactory.getInputStreamRequest(sUrl, reqMode, cachePath), iReq);
    }

    /**
     * 根据链接使用post方式获取String类型的数据(不走缓存，带上传参数)
     *
     * @param sUrl     链接
     * @param objParam 参数
     * @param iReq     String获取回调
     */
    public void postObject(String sUrl, Map<String, ?> objParam, IReqAsync.OnReqStringListener iReq)
    {
        postObject(sUrl, objParam, iReq, ReqMode.ONLY_REQUEST_NETWORK, null);
    }

    /**
     * 根据链接使用post方式获取String类型的数据(走缓存，带上传参数)
     *
     * @param sUrlKey  链接
     * @param objParam 参数
     * @param iReq     String获取回调
     */
    public void postObject(String sUrlKey, Map<String, ?> objParam, IReqAsync.OnReqStringListener iReq, ReqMode reqMode, String strAbsCachePath)
    {
        // A random uuid query parameter is appended, with & if the URL already has a query and ?
        // if not, so every post gets a distinct URL key and is never merged with another caller's
        // post. The cache path is still derived from the URL without the suffix; for example
        // "a/b?x=1" is sent as "a/b?x=1&uuid=<random>".
        StringRequest stringRequest = RequestFactory.getFileStringRequest(sUrlKey + (sUrlKey != null && sUrlKey.contains("?") ? "&" : "?") + "uuid=" + UUID.randomUUID(), reqMode,
                Empty.isEmpty(strAbsCachePath) ? getDefaultStringCachePath(StrUtil.getMD5Lower(sUrlKey)) : strAbsCachePath,
                getAesKey(), objParam);
        reqBase(stringRequest, iReq);
    }

    /**
     * 根据链接使用post方式获取String类型的数据(不走缓存，带上传参数)
     *
     * @param sUrl     链接
     * @param objParam 参数
     * @param iReq     String获取回调
     */
    public void postObjectForm(String sUrl, Map<String, String> objParam, IReqAsync.OnReqStringListener iReq)
    {
        postObjectForm(sUrl, objParam, iReq, null);
    }

    /**
     * 根据链接使用post方式获取String类型的数据(不走缓存，带上传参数)
     *
     * @param sUrl      链接
     * @param objParam  参数
     * @param iReq      String获取回调
     * @param mapHeader 请求头
     */
    public void postObjectForm(String sUrl, Map<String, String> objParam, IReqAsync.OnReqStringListener iReq, Map<String, String> mapHeader)
    {
        postObjectForm(sUrl, objParam, iReq, mapHeader, ReqMode.ONLY_REQUEST_NETWORK, null);
    }

    /**
     * 根据链接使用post方式获取String类型的数据(走缓存，带上传参数)
     *
     * @param sUrlKey         链接
     * @param objParam        参数
     * @param iReq            String获取回调
     * @param mapHeader       请求头
     * @param reqMode         请求模式
     * @param strAbsCachePath 缓存路径(绝对路径)
     */
    public void postObjectForm(String sUrlKey, Map<String, String> objParam, IReqAsync.OnReqStringListener iReq, Map<String, String> mapHeader, ReqMode reqMode, String strAbsCachePath)
    {
        // Uses the same uuid suffix as postObject, so each form post is its own request, and
        // mapHeader travels inside the built request.
        StringRequest stringRequest = RequestFactory.getFormStringRequest(sUrlKey + (sUrlKey != null && sUrlKey.contains("?") ? "&" : "?") + "uuid=" + UUID.randomUUID(), reqMode,
                Empty.isEmpty(strAbsCachePath) ? getDefaultStringCachePath(StrUtil.getMD5Lower(sUrlKey)) : strAbsCachePath,
                getAesKey(), objParam, mapHeader);
        reqBase(stringRequest, iReq);
    }

    /**
     * 根据链接获取图片(走缓存)
     *
     * @param sUrlKey 链接
     * @param iReq    图片获取回调
     */
    public void reqImg(String sUrlKey, IReqAsync.OnReqImgListener iReq)
    {
        reqImg(sUrlKey, iReq, getDefaultImgCachePath(StrUtil.getMD5Lower(sUrlKey)));
    }

    /**
     * 根据链接获取图片(走缓存)
     *
     * @param sUrlKey         链接
     * @param iReq            图片获取回调
     * @param strAbsCachePath 缓存路径(绝对路径)
     */
    public void reqImg(String sUrlKey, IReqAsync.OnReqImgListener iReq, String strAbsCachePath)
    {
        // Images use the img folder beside the value folder and take no ReqMode argument.
        reqBase(RequestFactory.getImageRequest(sUrlKey, Empty.isEmpty(strAbsCachePath) ? getDefaultImgCachePath(StrUtil.getMD5Lower(sUrlKey)) : strAbsCachePath), iReq);
    }

    /**
     * 请求基类 *
     */
    private <T> void reqBase(BaseRequest<T> baseRequest, IReqAsync.IReqBase<T> iBase)
    {
        // The caller gets onStart with its tag before any validation, so every later onFailure or
        // onResponse for this call carries the same tag.
        Object tag = start(iBase);
        if (checkAll(baseRequest, iBase, tag))
        {
            // Cache hits in the cache-reading modes call the callback directly with this tag, not
            // through htIBase.
            int iOrder = handleCacheByMode(baseRequest, iBase, tag);
            // The order matters here: the callback is registered only when the mode needs the
            // network. A false from putOnReqListener means a call for this URL is already running,
            // and this callback will be served by its result.
            if (iOrder == ORDER_NETWORK && putOnReqListener(baseRequest.getUrl(), iBase, tag))
            {
                if (isNetConnect())
                {
                    execRequest(baseRequest);
                }
                else
                {
                    // The failure goes through handleFailure, so REQUEST_NETWORK_FAILED_READ_CACHE
                    // can still answer from cache, and every callback registered for the URL is
                    // told.
                    handleFailure(baseRequest, ECode.ERR_CODE_NET_DISCONNECT, "网络未连接误");
                }
            }
        }
    }

    /**
     * 处理缓存
     *
     * @return ORDER_NETWORK：请求网络
     */
    private <T> int handleCacheByMode(BaseRequest<T> baseRequest, IReqAsync.IReqBase<T> iBase, Object tag)
    {
        if (baseRequest != null)
        {
            // The network is the default; only the cache modes below change it.
            int iOrder = ORDER_NETWORK;
            try
            {
                switch (baseRequest.getReqMode())
                {
                    case NONE_CACHE_REQUEST_NETWORK:
                    {
                        // NONE_CACHE_REQUEST_NETWORK goes to the network only when no usable cache
                        // was delivered.
                        if (dealCache(baseRequest, iBase, tag))
                        {
                            iOrder = ORDER_NA;
                        }
                        break;
                    }
                    case CACHE_THEN_REQUEST_NETWORK:
                    {
                        // The cached copy is delivered first and the network call still follows.
                        // The callback can therefore get onResponse twice: once with isCache true,
                        // then with the network result.
                        dealCache(baseRequest, iBase, tag);
                        break;
                    }
                    case ONLY_READ_CACHE:
                    {
                        // ONLY_READ_CACHE never touches the network: the callback gets either the
                        // cached value or an ERR_CODE_FILE failure.
                        if (!dealCache(baseRequest, iBase, tag))
                        {
                            if (iBase != null)
                            {
                                iBase.onFailure(ECode.ERR_CODE_FILE, "文件错误", tag);
                            }
                        }
                        iOrder = ORDER_NA;
                        break;
                    }
                    case REQUEST_NETWORK_FAILED_READ_CACHE:
                    case REQUEST_NETWORK_NOT_MODIFIED_READ_CACHE:
                    // These modes skip the cache at this stage; any cache use happens after the
                    // network answers, in execRequest or handleFailure.
                    case REQUEST_NETWORK_BY_CACHE:
                    case ONLY_REQUEST_NETWORK:
                    {
                        break;
                    }
                    // Any other mode stops here and notifies no one.
                    default:
                        iOrder = ORDER_NA;
                        break;
                }
                return iOrder;
            }
            catch (Exception e)
            {
                // An exception while choosing the mode also ends in ORDER_NA without any callback.
                e.printStackTrace();
            }
        }
        return ORDER_NA;
    }

    private <T> boolean dealCache(BaseRequest<T> baseRequest, IReqAsync.IReqBase<T> iBase, Object tag)
    {
        try
        {
            // A cache hit needs the file at getCachePath to exist and parseResponse() to give a
            // non-null value; any exception counts as a miss and is only logged.
            if (baseRequest != null && FileUtil.isExists(baseRequest.getCachePath()) != null)
            {
                T t = baseRequest.parseResponse();
                if (t != null && iBase != null)
                {
                    iBase.onResponse(t, true, tag);
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e("dealCache() " + e.toString());
        }
        return false;
    }

    /**
     * Reads the charset stored in the header info for cachePath, falling back to UTF-8 when none
     * is stored; an empty path gives null.
     */
    private String getLocalCharset(String cachePath)
    {
        String s = null;
        if (!Empty.isEmpty(cachePath))
        {
            HeaderEntry hEntry = new HeaderEntry();
            HeaderInfo hInfo = hEntry.getHeaderInfo(cachePath);
            s = hInfo != null ? hInfo.sCharset : StrUtil.UTF_8;
        }
        return s;
    }

    private <T> void execRequest(final BaseRequest<T> baseRequest)
    {
        try
        {
            if (baseRequest != null)
            {
                // Adapter that turns ReqOkHttp's per-call results into the URL-wide onSuccess or
                // onError; its methods may run on OkHttp's worker threads, since the call is
                // enqueued.
                IOkHttpBase<T> iOkHttp = new IOkHttpBase<T>()
                {
                    @Override
                    public void onStart()
                    {

                    }

                    @Override
                    public void onResponse(T t, int httpCode)
                    {
                        boolean isCache = false;
                        int iErr = ECode.HTTP_CODE_SUCCESS;
                        String sErr = "NA";
                        // ReqOkHttp passes a 304 on as a response. Only
                        // REQUEST_NETWORK_NOT_MODIFIED_READ_CACHE replaces the result with the
                        // parsed cache copy, marked isCache true, and a failed parse there becomes
                        // ERR_CODE_FILE.
                        if (httpCode == 304)
                        {
                            if (baseRequest.getReqMode() == ReqMode.REQUEST_NETWORK_NOT_MODIFIED_READ_CACHE)
                            {
                                try
                                {
                                    t = baseRequest.parseResponse();
                                    if (t != null)
                                    {
                                        isCache = true;
                                    }
                                    else
                                    {
                                        iErr = ECode.ERR_CODE_FILE;
                                        sErr = "文件错误";
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    Logger.e("ok http 304 response parse " + e.toString());
                                    iErr = ECode.ERR_CODE_FILE;
                                    sErr = "文件错误";
                                }
                            }
                        }
                        else if (t == null)
                        {
                            // Any other status reaching here was already judged successful, so a
                            // null parse result is reported as a server error.
                            iErr = ECode.ERR_CODE_IO;
                            sErr = "服务器出错";
                        }

                        if (iErr == ECode.HTTP_CODE_SUCCESS)
                        {
                            onSuccess(baseRequest.getUrl(), t, isCache);
                        }
                        else
                        {
                            onError(baseRequest.getUrl(), iErr, sErr);
                        }
                    }

                    @Override
                    public void onFailure(int httpCode, int errorCode, String msgError)
                    {
                        handleFailure(baseRequest, errorCode, msgError);
                    }
                };
                // METHOD_POST and METHOD_POST_FORM pick the post helpers and anything else uses
                // reqBase. All three end in ReqOkHttp.reqBase; the body is carried by the
                // BaseRequest.
                switch (baseRequest.getMethod())
                {
                    case RequestEx.METHOD_POST:
                        reqOkHttp.postObject(baseRequest, iOkHttp);
                        break;
                    case RequestEx.METHOD_POST_FORM:
                        reqOkHttp.postObjectForm(baseRequest, iOkHttp);
                        break;
                    default:
                        reqOkHttp.reqBase(baseRequest, iOkHttp);
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A throw while setting up the call is reported like a network failure, so the
            // fallback to cache still applies.
            handleFailure(baseRequest, ECode.ERR_CODE_IO, "服务器出错");
        }
    }

    /**
     * Only REQUEST_NETWORK_FAILED_READ_CACHE tries the cache on failure. If that yields a value,
     * the waiting callbacks get it with isCache true; otherwise they get the original error code
     * and message.
     */
    private <T> void handleFailure(BaseRequest<T> baseRequest, int errorCode, String msgError)
    {
        if (baseRequest != null)
        {
            int iErr = errorCode;
            T t = null;
            if (baseRequest.getReqMode() == ReqMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            {
                try
                {
                    t = baseRequest.parseResponse();
                    if (t != null)
                    {
                        iErr = ECode.HTTP_CODE_SUCCESS;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.e("handleFailure REQUEST_NETWORK_FAILED_READ_CACHE " + e.toString());
                }
            }

            if (iErr != ECode.HTTP_CODE_SUCCESS)
            {
                onError(baseRequest.getUrl(), errorCode, msgError);
            }
            else
            {
                onSuccess(baseRequest.getUrl(), t, true);
            }
        }
    }

    private <T> void onSuccess(String urlKey, T t, boolean isCache)
    {
        // Both outcomes pull the whole table, so each waiting callback is notified at most once
        // per network call, each with the tag it registered under.
        Hashtable<IReqAsync.IReqBase, Object> htIReq = pullOnReqListener(urlKey);
        if (!Empty.isEmpty(htIReq))
        {

            Iterator<Map.Entry<IReqAsync.IReqBase, Object>> iterator = htIReq.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<IReqAsync.IReqBase, Object> entry = iterator.next();
                IReqAsync.IReqBase iReq = entry.getKey();
                if (iReq != null)
                {
                    iReq.onResponse(t, isCache, entry.getValue());
                }
            }

            // The table is already out of htIBase, so clearing it only drops its references to the
            // callbacks.
            htIReq.clear();
        }

    }

    private void onError(String urlKey, int errorCode, String msgError)
    {
        Hashtable<IReqAsync.IReqBase, Object> htIReq = pullOnReqListener(urlKey);
        if (!Empty.isEmpty(htIReq))
        {

            Iterator<Map.Entry<IReqAsync.IReqBase, Object>> iterator = htIReq.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<IReqAsync.IReqBase, Object> entry = iterator.next();
                IReqAsync.IReqBase iReq = entry.getKey();
                if (iReq != null)
                {
                    iReq.onFailure(errorCode, msgError, entry.getValue());
                }
            }

            htIReq.clear();
        }
    }

    private <T> boolean checkAll(BaseRequest<T> baseRequest, IReqAsync.IReqBase<T> iBase, Object tag)
    {
        boolean checkResult = true;
        String url = null;
        ReqMode reqMode = ReqMode.ONLY_REQUEST_NETWORK;
        String cachePath = null;
        RequestEx reqEx = baseRequest != null ? baseRequest.getReqInfo() : null;
        if (reqEx != null)
        {
            url = reqEx.getUrl();
            cachePath = reqEx.getCachePath();
            reqMode = reqEx.getReqMode();
        }

        // Fails when there is no request or URL. An empty cache path also fails, unless the mode
        // is ONLY_REQUEST_NETWORK and a callback is present.
        if (baseRequest == null || Empty.isEmpty(url) || (Empty.isEmpty(cachePath) && (iBase == null || reqMode != ReqMode.ONLY_REQUEST_NETWORK)))
        {
            checkResult = false;
        }

        if (!checkResult)
        {
            // Validation failures reach only this caller, because nothing has been registered for
            // the URL yet.
            if (iBase != null)
            {
                iBase.onFailure(ECode.ERR_CODE_PARAMS, "参数错误", tag);
            }
        }
        return checkResult;
    }

    private <T> Object start(IReqAsync.IReqBase<T> iBase)
    {
        // Each call gets its own random UUID tag, so callers sharing a URL can tell their results
        // apart.
        Object tag = UUID.randomUUID();
        onStart(iBase, tag);
        return tag;
    }

    private <T> void onStart(IReqAsync.IReqBase<T> iBase, Object tag)
    {
        if (iBase != null)
        {
            iBase.onStart(tag);
        }
    }

    private boolean isNetConnect()
    {
        return SIMMng.isConnected(ctx);
    }

    public String getDefaultStringCachePath(String sFileName)
    {
        // Returns <cacheDir>/value/<sFileName>, or an empty string when there is no Context.
        return ctx != null ? ctx.getCacheDir().getAbsolutePath() + File.separator + "value" + File.separator + sFileName : "";
    }

    public String getDefaultImgCachePath(String sFileName)
    {
        return ctx != null ? ctx.getCacheDir().getAbsolutePath() + File.separator + "img" + File.separator + sFileName : "";
    }
}
