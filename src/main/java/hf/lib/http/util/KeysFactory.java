/*
 * Derives the cache AES key as the upper-case MD5 of the app package name, or null when the
 * context or package name is missing.
 */
package hf.lib.http.util;

import android.content.Context;

import hf.lib.data.Empty;
import hf.lib.data.StrUtil;

public class KeysFactory {

    /** 获取AES缓存加密密钥 */
    public static String getCacheAesKey(Context ctx) {
        if (ctx != null) {
            String sPackageName = ctx.getPackageName();
            if (!Empty.isEmpty(sPackageName)) {
                return StrUtil.getMD5Upper(sPackageName);
            }
        }
        return null;
    }

}
