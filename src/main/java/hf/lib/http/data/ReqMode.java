package hf.lib.http.data;

/**
 * 联网请求策略<br/>
 */

public enum ReqMode {
	
	/** 先联网读取，如果失败，再读本地缓存 */
	REQUEST_NETWORK_FAILED_READ_CACHE,
	
	/** 不读缓存，直接联网读取 */
	NONE_CACHE_REQUEST_NETWORK,
	
	/** 只读本地缓存 */
	ONLY_READ_CACHE, 
	
	/** 只联网读取 */
	ONLY_REQUEST_NETWORK,
	
	/** 先读本地缓存，然后联网读取 */
	CACHE_THEN_REQUEST_NETWORK,
	
	/** 先联网读取，如果没有更改，则读取缓存数据，如果有更新，使用更新后的数据 */
	REQUEST_NETWORK_NOT_MODIFIED_READ_CACHE,
	
	/** 依据缓存联网读取 */
	REQUEST_NETWORK_BY_CACHE,
}
