/*
 * Drives the event stream for one bot user on a background thread. start makes a fresh run flag,
 * tells the manager it is starting and launches mainloop. mainloop creates an EventStreamImpl for
 * each fetch and keeps fetches to about one per second. stop clears the flag, interrupts the
 * thread and calls shutdownIO on the ShutdownHelper. Parsed events come back through the
 * EventsCallback methods here and go on to the DataCallback, while lifecycle changes go to the
 * ConnectionStatusCallback.
 */
package com.renrovik.client.sdk.events;

import com.renrovik.client.sdk.EventExecutor;
import com.renrovik.client.sdk.EventsCallback;
import com.renrovik.client.sdk.ReceiveMessageErrorHandler;
import com.renrovik.client.sdk.UserData;
import com.renrovik.client.sdk.impl.ReceiveMessageErrorContext;
import com.renrovik.client.utils.ErrorHandlerManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runs the event stream on one background thread. started is shared with each EventStreamImpl, so
 * clearing it also ends that fetch's retry loop. Each start makes a new flag for its thread, so a
 * thread of an earlier run that is still unwinding keeps its own, cleared one.
 */
public class EventStreamConnector implements APIConnector,EventsCallback {

	/**
	 * volatile because start swaps in a new flag while started() reads it from other threads
	 * without the lock.
	 */
	private volatile AtomicBoolean started;
	
	private final ConnectionStatusCallback manager;
	private final UserData udata;
	private final String endpoint;
	private final DataCallback callback;
	private Thread th;
	/**
	 * Used as both the read and the connect timeout of each HTTP request, in milliseconds as
	 * HttpURLConnection takes them.
	 */
	private int timeout;
	private EventExecutor ex ; 
	private ShutdownHelper shutdownHelper;
	
	public EventStreamConnector(UserData udata, ConnectionStatusCallback managerConnectionCallback, String endpoint, DataCallback callback, int timeout, EventExecutor ex) {		
		this.udata = udata;
		this.manager = managerConnectionCallback;
		this.endpoint = endpoint;
		this.callback = callback;
		this.started = new AtomicBoolean(false);
		this.timeout = timeout;
		this.ex = ex;
		this.shutdownHelper = new ShutdownHelper();
	}
	

	private void onTryConnect() {
		synchronized(this) {

			// With a null manager the flag is never set, so the new thread's loop exits at once
			// and no notice is sent.
			if (manager== null)
				return;

			started.set(true);

		}
		manager.notifyBeginStarting(this);

	}

	public void onWelcome() 
	{
		synchronized(this) {

			if (manager == null)
				return;

		}
		// The manager is called after the synchronized block, so the reading thread holds no lock
		// on this connector while the manager runs.
		manager.notifySuccessfulConnection(this);

	}
	
	private void onTryDisconnect() {
		synchronized(this) {

			if (manager == null)
				return;

			started.set(false);

		}
		manager.notifyBeginStopping(this);
	}

	/**
	 * Takes the run's own flag rather than the field, so a run that ends after a restart clears
	 * its own flag and not the newer run's.
	 */
	private void onSuccessfulDisconnect(AtomicBoolean started) {
		synchronized(this) {

			if (manager == null)
				return;

			started.set(false);

		}
		manager.notifyCleanShutdown(this);
	}

	public void onRecoverableError(Exception e) {
		synchronized(this) {

			if (manager == null)
				return;

		}
		manager.notifyRecoverableError(this, e);
	}
	
	public void onErrorTerminate(Exception e){
		synchronized(this) {

			if (manager == null)
				return;

			started.set(false);

		}
		manager.notifyErrorTerminate(this,e);
	}

	private boolean getEvents(AtomicBoolean started) throws IrrecoverableException{
		// Each call builds a new EventStreamImpl, so its retry counter and reauth state start
		// fresh on every pass of mainloop.
		return new EventStreamImpl(udata, endpoint, this, timeout, timeout, ex,started,shutdownHelper).fetchOnceAndReturnInterruptedStatus();
	}
	
	private void mainloop(AtomicBoolean started)  {
		boolean interruptedStatus = false;

		while(started.get()) {

			long startTime = System.currentTimeMillis();

			try {
				interruptedStatus = getEvents(started);
			} catch (IrrecoverableException | RuntimeException e) {
				// An unchecked failure, such as a login reply without its token, ends the loop the
				// same way, so the manager is told and the connector can start again.
				
				e.printStackTrace();
				ReceiveMessageErrorContext context = new ReceiveMessageErrorContext(e);
				for(ReceiveMessageErrorHandler handler: ErrorHandlerManager.getReceiveMessageErrorHandlers()){
					try{
						handler.handleError(context);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				// After this notice the loop exits and onSuccessfulDisconnect below still runs, so
				// the manager also receives notifyCleanShutdown.
				manager.notifyErrorTerminate(this, e);
				break;
			}

			if (interruptedStatus) {
				// The fetch was interrupted during its backoff sleep, for example by stop's
				// interrupt, so the loop ends without another fetch.
				started.set(false);
				break;
			}

			// Keep at most one fetch per second
			long timeLeft = 1000 - (System.currentTimeMillis() - startTime);
			// Example: a fetch that took 300 ms leaves a 700 ms sleep; one that took 995 ms leaves
			// 5, under 10, so the next fetch starts at once.
			if(timeLeft < 10) continue;
			// If the wall clock moved back, the elapsed time is negative and timeLeft exceeds
			// 1000; the cap keeps the sleep to one second.
			timeLeft = (timeLeft > 1000)?1000:timeLeft;

			try {
				Thread.sleep(timeLeft);
			} catch (InterruptedException e) {
				ReceiveMessageErrorContext context = new ReceiveMessageErrorContext(e);
				for(ReceiveMessageErrorHandler handler: ErrorHandlerManager.getReceiveMessageErrorHandlers()){
					try{
						handler.handleError(context);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				started.set(false);
				break;
			}
		}

		onSuccessfulDisconnect(started);
	} 

	@Override
	public synchronized void start() {
		
		// A second start during an active run is ignored; start and stop are both synchronized, so
		// this check and the flag swap cannot interleave with stop.
		if(this.started.get()) return;
		
		this.started = new AtomicBoolean(false);
		final AtomicBoolean runFlag = this.started;
		// Sets the new flag before the thread exists, so mainloop's first check already sees true.
		onTryConnect();	
		
		this.th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				mainloop(runFlag);				
			}
		});
				
		th.start();
	}


	@Override
	public synchronized void stop() {

		if(!this.started.get()) return;
		
		onTryDisconnect();		
		
		// The interrupt wakes the thread from either the backoff sleep or the pacing sleep;
		// shutdownIO goes through the helper that holds the current stream's reader.
		if(this.th != null) this.th.interrupt();

		shutdownHelper.shutdownIO();
		
	}
	
	public boolean started(){
		// Reports only the latest run's flag.
		return this.started.get();
	}

	@Override
	public void onMsg(JSONObject jsonObject) {
		this.callback.onMsg(jsonObject);		
	}


	@Override
	public void onEvent(JSONObject jsonObject) {
		this.callback.onEvent(jsonObject);		
	}

	@Override
	public UserData bot() {
		return this.udata;
	}

}
