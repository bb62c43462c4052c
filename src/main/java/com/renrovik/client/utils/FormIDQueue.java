package com.renrovik.client.utils;

import com.renrovik.client.sdk.EventExecutor;
import com.renrovik.client.sdk.EventsCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Executes all the events in a formid sequentially in one dedicated thread
 * Informations are parsed from JSON objects 
 */
public class FormIDQueue implements EventExecutor {
	
	private ExecutorService executor = Executors.newCachedThreadPool();
	private Map<String, Queue<Runnable>> queues = new HashMap<String, Queue<Runnable>>();
	
	/**
	 * Runs one task for this form id outside the lock, so other ids and new arrivals are not
	 * blocked. Returns true once the queue is empty. The queue is removed under the same lock, so
	 * a later task for that id starts a fresh worker. A task that throws is reported and the worker
	 * goes on, so its queue is still emptied and removed.
	 */
	private boolean executeNextTaskIn(String formid, Queue<Runnable> queue){
		Runnable next = null;
		
		synchronized (this) {
			if (queue.isEmpty()) {
				queues.remove(formid);
				return true;
			}
			next = queue.remove();
		}	
		
		if (next != null) {
			try {
				next.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Only the first task for an id starts a worker. Later tasks join its queue, so events sharing
	 * a form id run in arrival order on one thread.
	 */
	private synchronized void addFormidTask(final String formid, Runnable task) {
		if (queues.containsKey(formid)) {
			queues.get(formid).add(task);
		} else {
			final Queue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
			queues.put(formid, queue);
			queue.add(task);
			
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					while (!executeNextTaskIn(formid, queue)) ;
				}
				
			});
		}
	}
	
	
	private boolean addEvent(JSONObject json, Runnable run){
		if (executor.isShutdown()) {
			return false;
		}
		
		//get form id if it exists
		String formid = null;
		// A text field that is missing, is not JSON or has no formid leaves formid null.
		try {
			String text = json.getString("text");
			formid = new JSONObject(text).getString("formid");
		} catch (Exception e) {
		}
		
		if(formid == null){
			//it's a message that has no formid. Use fast multithreaded model
			executor.execute(run);
			return true;
		}
		
		//add the task to the corresponding queue
		addFormidTask(formid, run);
		return true;
	}
	
	@Override
	public void notifyCallbackEvent(EventsCallback callback, final JSONObject event) {
		addEvent(event, new Runnable() {
			@Override
			public void run() {
				callback.onEvent(event);
			}
		});
	}
	
	@Override
	public void notifyCallbackMessage(EventsCallback callback, final JSONObject msg) {
		addEvent(msg, new Runnable() {
			@Override
			public void run() {
				callback.onMsg(msg);
			}
		});
	}

	@Override
	public synchronized void shutdown(){
		executor.shutdown();
	}
}
