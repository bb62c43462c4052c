package com.renrovik.client.utils;

import com.renrovik.client.sdk.EventExecutor;
import com.renrovik.client.sdk.EventsCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * MultithreadExecutor fast executor that will call the callbacks in differents threads.
 * 
 * Warning: in this case the message order is not guaranteed
 * 
 */
public class MultiThreadExecutor implements EventExecutor {
	
	/**
	 * Each callback is a separate task on a cached pool, so two messages may run at once and
	 * finish out of order.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	
	@Override
	public void notifyCallbackEvent(EventsCallback callback, final JSONObject event) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				callback.onEvent(event);
			}
		});
	}
	
	@Override
	public void notifyCallbackMessage(EventsCallback callback, final JSONObject msg) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				callback.onMsg(msg);
			}
		});
	}
	
	@Override
	public void shutdown() {
		// Tasks already submitted still run. Later notify calls are rejected by the pool.
		executor.shutdown();
	}

}
