package hf.lib.http.data;

/**
 * 错误码
 */
public class ECode {
	/** 当{@link okhttp3.Response#code()}为{@value}时表示成功，其他为错误 */
	public static final int HTTP_CODE_SUCCESS = 200;
	
	/** 错误码{@value}：不可用 */
	public static final int ERR_CODE_NA = Integer.MIN_VALUE;
	/** 错误码：请求参数 */
	public static final int ERR_CODE_PARAMS = -1;
	/** 错误码：I/O读写异常 */
	public static final int ERR_CODE_IO = -2;
	/** 错误码：文件异常 */
	public static final int ERR_CODE_FILE = -3;
	/** 错误码：网络断开，没有连接网络 */
	public static final int ERR_CODE_NET_DISCONNECT = -4;
	
}
