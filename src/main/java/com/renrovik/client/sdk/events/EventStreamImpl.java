/*
 * Performs one fetch of the events stream with retries. It logs in when no token is held, then
 * opens an HTTP GET whose after parameter is the last stored message timestamp and reads the reply
 * line by line. Lines with the data: prefix are parsed as JSON, advance the stored timestamp from
 * their date, and are dispatched by type to the callback through the executor. A failed attempt
 * surfaces as RecoverableException and is retried with growing sleeps while the shared started
 * flag stays set. Token, user id and timestamp are written back into UserData, so later fetches
 * reuse them.
 */
package com.renrovik.client.sdk.events;

import com.renrovik.client.logging.TeamChatLogManager;
import com.renrovik.client.sdk.EventExecutor;
import com.renrovik.client.sdk.EventsCallback;
import com.renrovik.client.sdk.ReceiveMessageErrorHandler;
import com.renrovik.client.sdk.UserData;
import com.renrovik.client.sdk.impl.ReceiveMessageErrorContext;
import com.renrovik.client.sdk.impl.SimpleEventsExecutor;
import com.renrovik.client.utils.ErrorHandlerManager;
import com.renrovik.server.apis.Constants;
import com.renrovik.server.apis.ServerAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class EventStreamImpl{

	private UserData udata=null;
	private EventsCallback callback;
	private int readTimeout;
	private int connectTimeout;
	private long lastMsgTimestamp;
	/**
	 * The lastMsgTimestamp captured when the URL was built; an incoming date must exceed it to
	 * advance the stored timestamp.
	 */
	private long afterTimestamp;
	private String endpoint;
	private EventExecutor ex;
	private AtomicBoolean started;
	private ShutdownHelper shutdownHelper;
	
	public EventStreamImpl(UserData udata, String endpoint, EventsCallback callback, int readTimeout, int connectTimeout, EventExecutor executor, AtomicBoolean started, ShutdownHelper shutdownHelper) {
		this.udata = udata;
		this.callback = callback;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.endpoint = endpoint;
		this.ex = executor;
		this.started = started;
		if(ex==null){
			// A null executor falls back to SimpleEventsExecutor, so handleLine always has one to
			// dispatch through.
			this.ex = new SimpleEventsExecutor();
		}
		this.shutdownHelper = shutdownHelper;
	}

	private void loginUser(UserData credentials, String endpoint) throws IrrecoverableException {
		// The login reply must hold token.token and profile.userId; a missing key throws an
		// unchecked JSONException out of this method.
		String response = ServerAPIFactory.getFactory(endpoint).createLoginAPI().login(credentials.getAuthKey());
		JSONObject responseJSON = new JSONObject(response);
		credentials.updateToken(responseJSON.getJSONObject("token").getString("token"));
		credentials.updateUserId(responseJSON.getJSONObject("profile").getString("userId"));
	}
	
	private HttpURLConnection prepareUrl(String endpoint) throws IOException {
		TeamChatLogManager.getLogger().info("Endpoint:" + endpoint);

		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		try {
			con.setRequestMethod("GET");
		} catch (ProtocolException e) {
			throw new RuntimeException(e);
		}
		
		con.setRequestProperty("Accept", "application/vnd.gupshup.privatechat-v1+json");
		// Built from the user id and token currently held in UserData, which loginUser sets.
		con.setRequestProperty("Authorization", "Gupshup " + udata.getUserId() + ":" + udata.getToken() + ":echat");
		con.setReadTimeout(readTimeout);
		con.setConnectTimeout(connectTimeout);
		con.setUseCaches(false);
		con.setDoInput(true);
		con.setDoOutput(false);

		return con;
	}
	




	private void updateTimestamp(UserData credentials) {
		try {
			// If the stored value is missing or cannot be decoded, the current time is used and
			// saved back, so the stream starts from now.
			lastMsgTimestamp = Long.decode(credentials.getLastMsgTimestamp());
		} catch(Exception e) {
			lastMsgTimestamp = System.currentTimeMillis();
			credentials.updateLastMsgTimestamp(lastMsgTimestamp + "");
		}
	}

	private String getEndpoint(String endpoint) {
		afterTimestamp = lastMsgTimestamp;
		
		Constants constants = Constants.getConstants(endpoint);
		String baseUrl = constants.getProtocol()+"://" + constants.getHost() + constants.getBasePathEchat() + constants.getEventsURL(); 
		
		// Example: with lastMsgTimestamp 1500 the URL ends in ?appType=bot&after=1500.
		return baseUrl + "?appType=bot" + "&after=" + afterTimestamp;
		
	}
	
	

	private int connectAndGetResponseCode(HttpURLConnection con) throws IOException {
		con.connect();
		return con.getResponseCode();
	}
	


	private void tryRelogin(String endpoint) throws RecoverableException {
		try {
			loginUser(udata, endpoint);
		} catch (Exception e) {
			throw new RecoverableException("Unable to login", e);
		}
	}

	private boolean tryUpdateTimestamp(JSONObject data) {
			try {
			// Example: with afterTimestamp 1000, a line dated 1500 stores 1500 in UserData, so the
			// next fetch asks for events after 1500; a date of 1000 or less changes nothing. A
			// null object or a non-numeric date throws here and counts as no update.
			if(data.has("date") && data.getLong("date") > afterTimestamp) {
				lastMsgTimestamp = data.getLong("date");
				udata.updateLastMsgTimestamp(lastMsgTimestamp + "");
				return true;
			}
				
			} catch(Exception e) { /*ignore */ }
			return false;
	}

	private JSONObject tryGetJson(String line) {
		// Only lines with the data: prefix carry JSON; any other line, or JSON that fails to
		// parse, yields null.
		if(!line.startsWith("data:")) return null;
		
		try {
			return new JSONObject(line.substring("data:".length()));
		} catch(Exception e) {
			return null;
		}
	}


	private void handleLine(JSONObject jsonObject) {
		if(jsonObject == null) return;

		try {
			String  type = jsonObject.getString("type");

			if(type.equals("welcome")) {
				// welcome is handled directly on the reading thread, while messages and membership
				// events go through the executor; other types are ignored.
				callback.onWelcome();
			}else if(type.equals("message") || type.equals("smartmessage")) {
				ex.notifyCallbackMessage(callback, jsonObject);
			}else if(type.equals("joined") || type.equals("left") || type.equals("kicked")) {
				ex.notifyCallbackEvent(callback, jsonObject);
			}

		} catch(Exception e) {
			// A missing type or a failing callback is reported as recoverable and does not end the
			// stream.
			callback.onRecoverableError(e);
			e.printStackTrace();
		}
	}

	private void fetchEventStream(String endpoint) throws RecoverableException {
		InputStreamReader stream = null;	    
		BufferedReader reader = null;
		HttpURLConnection con = null;
		try {
			updateTimestamp(udata);
			con = prepareUrl(getEndpoint(endpoint));
			int responseCode = connectAndGetResponseCode(con);

			// A 4xx code is wrapped with requiresReauth set, so the retry loop logs in again
			// before the next attempt. Any code of 500 or more is retried without a new login, and
			// other codes go on to read the body.
			if(responseCode >= 400 && responseCode <= 499) {
				throw new RecoverableException("Auth error", new com.renrovik.server.apis.AuthException("/events response code:" + responseCode), true);
			}
			else if(responseCode >= 500) {
				throw new RecoverableException("HTTP response code:500");
			}

			stream = new InputStreamReader(con.getInputStream());
			reader = new BufferedReader(stream);

			// The reader is registered so that stop can reach it through shutdownIO while this
			// thread is blocked in readLine; it is cleared after the stream ends normally.
			shutdownHelper.setBufferedReader(reader);

			while(true) {
				String line;
				try {
					line = reader.readLine();
					TeamChatLogManager.getLogger().info("EVE Read line:"+line);
				} catch (IOException e) {
					ReceiveMessageErrorContext context = new ReceiveMessageErrorContext(e);
					for(ReceiveMessageErrorHandler handler: ErrorHandlerManager.getReceiveMessageErrorHandlers()){
						try{
							handler.handleError(context);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					// A read failure ends this attempt as a normal return, so the fetch counts as
					// completed and the connector's loop decides by its flag whether to open a new
					// stream.
					return;
				}
				// null means the server closed the stream.
				if(line == null) break;

				JSONObject jsonObject = tryGetJson(line);
				tryUpdateTimestamp(jsonObject);
				handleLine(jsonObject);
				
			}

			shutdownHelper.setBufferedReader(null);
		
		} catch(IOException e) {
			throw new RecoverableException("IO error while fetching events", e);
		}finally {
			
			TeamChatLogManager.getLogger().info("Closing all");
			try{
				reader.close();
			}catch(Exception ex){
				TeamChatLogManager.getLogger().error(ex.getMessage(), ex);
			}
			try{
				con.disconnect();
			}catch(Exception ex){
				TeamChatLogManager.getLogger().error(ex.getMessage(), ex);
			}
		}
	}

	//Returns TRUE if was interrupted
	public boolean fetchOnceAndReturnInterruptedStatus() throws IrrecoverableException {
		// Set after an auth failure and kept until a fetch completes, so a failed relogin is tried
		// again on the next attempt.
		boolean requireReauth = false;

		if(udata.getToken() == null) {
			// This first login runs outside the retry loop; its failure propagates to the caller
			// instead of being retried.
			loginUser(udata, endpoint);
		}

		int retries = 0;

		while(this.started.get()) {
			try {
				// Backoff in ms is retries²·100+10: 10, 110, 410, 910, … At retries=100 the wait is
				// 1,000,010 ms.
				Thread.sleep( retries*retries*100 + 10);
			} catch (InterruptedException e) {
				ReceiveMessageErrorContext context = new ReceiveMessageErrorContext(e);
				for(ReceiveMessageErrorHandler handler: ErrorHandlerManager.getReceiveMessageErrorHandlers()){
					try{
						handler.handleError(context);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				return true;
			}

			// retries values 0 through 100 pass this check, so at most 101 attempts run before
			// this throws.
			if(retries > 100) {
				throw new IrrecoverableException("Too many retries:" + retries);
			}

			retries++;

			try {
				if(requireReauth) tryRelogin(endpoint);
				fetchEventStream(endpoint);
				requireReauth =false;
				// One completed stream returns false; the caller paces itself and calls again.
				return false;
			} catch (RecoverableException e) {
				// Each failed attempt reaches the connector, which passes it to the manager as a
				// recoverable error.
				this.callback.onRecoverableError(e);
				if(e.requiresReauth) requireReauth= true;
			}
		}
		// Reached when started is cleared between attempts, for example by stop.
		return false;
	}
}
