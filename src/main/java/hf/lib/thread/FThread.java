/*
 * Process-wide holder of four executors: a single-thread queue, a two-thread pool, a four-thread
 * pool and an unbounded cached pool. getInstance creates the one instance lazily with
 * double-checked locking. Each execute method builds its executor on first use and ignores null
 * tasks, while onDestroy shuts all four down and clears them so later submissions create fresh
 * executors.
 */
package hf.lib.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FThread{
	private ExecutorService esSingle, esHttp, esData, esHigh;
	private static FThread mThis;
	public static FThread getInstance() {
		if (mThis == null) {
			synchronized(FThread.class){
				if (mThis == null)
					mThis = new FThread();
			}
		}
		return mThis;
	}

	/**
	 * Call it when the app close
	 */
	public void onDestroy(){
		shutdown(esSingle);
		// Clearing the field makes the next submission build a new executor; shutdown still lets
		// already queued tasks finish.
		esSingle = null;
		
		shutdown(esHttp);
		esHttp = null;
		
		shutdown(esData);
		esData = null;
		
		shutdown(esHigh);
		esHigh = null;
	}

	private void shutdown(ExecutorService es){
		if (es == null)
			return;
		if (!es.isShutdown())
			es.shutdown();
	}
	
	/**
	 * 串行线程，可以设计执行的顺序
	 */
	public void executeSingleTask(Runnable t) {
		// Tasks given here run one at a time, in submission order.
		if (t == null)
			return;
		if (esSingle == null)
			esSingle = Executors.newSingleThreadExecutor();
		if (esSingle.isShutdown())
			esSingle = Executors.newSingleThreadExecutor();
		esSingle.execute(t);
	}
	
	/**
	 * 两个线程的线程池
	 */
	public void executeDataTask(Runnable t){
		if (t == null)
			return;
		if (esData == null)
			esData = Executors.newFixedThreadPool(2);
		if (esData.isShutdown())
			esData = Executors.newFixedThreadPool(2);
		esData.execute(t);
	}
	
	/**
	 * 执行网络请求
	 */
	public void executeHttpTask(Runnable t){
		if (t == null)
			return;
		if (esHttp == null)
			esHttp = Executors.newFixedThreadPool(4);
		if (esHttp.isShutdown())
			esHttp = Executors.newFixedThreadPool(4);
		esHttp.execute(t);
	}
	
	/**
	 * 并行线程，高优先处理加载
	 */
	public void executeHighPriorityTask(Runnable t) {
		if (t == null)
			return;
		if (esHigh == null)
			esHigh = Executors.newCachedThreadPool();
		esHigh.execute(t);
	}
}
