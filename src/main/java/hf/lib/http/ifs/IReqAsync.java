package hf.lib.http.ifs;

/**
 * 异步请求数据回调
 */

public class IReqAsync {
    /** 网络请求异步回调接口：参数T为onResponse(T result, boolean isCacheData, Object tag)中result的类型 */
    public static interface IReqBase<T> {
        /**
         * 开始请求
         * @param tag 用户自定义参数（此tag仅仅在本次请求中，不影响其它请求，不存储在本地）
         */
        public void onStart(Object tag);
        /**
         * 失败
         * @param iErrCode 错误码
         * @param sMsg 错误信息
         * @param tag 用户自定义参数（此tag仅仅在本次请求中，不影响其它请求，不存储在本地）
         */
        public void onFailure(int iErrCode, String sMsg, Object tag);
        /**
         * 成功
         * @param result 结果
         * @param isCacheData 是否为缓存数据
         * @param tag 用户自定义参数（此tag仅仅在本次请求中，不影响其它请求，不存储在本地）
         */
        public void onResponse(T result, boolean isCacheData, Object tag);
    }

    /** 异步获取字符串 */
    public static interface OnReqStringListener extends IReqBase<String> {

    }
    /** 异步获取图片 */
    public static interface OnReqImgListener extends IReqBase<String> {

    }
    /** 异步下载文件 */
    public static interface OnReqIOListener extends IReqBase<String> {

    }

}
