package com.renrovik.server.apis;

import com.renrovik.server.apis.impl.ChatletAPIImpl;
import com.renrovik.server.apis.impl.LoginAPIImpl;
import com.renrovik.server.apis.impl.MessageAPIImpl;
import com.renrovik.server.apis.impl.RoomsAPIImpl;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Factory for various server APIs.
 * 
 *
 */
public class ServerAPIFactory {

    private Constants config;
    private HttpClientFactory httpFactory;

    private static ServerAPIFactory manager;

    /**
     * Returns the default instance of the factory, creating it for the given
     * host on first use.
     * 
     * @param host
     * @return default factory
     */
    public static ServerAPIFactory getFactory(final String host) {
        if (manager == null) {
            manager = new ServerAPIFactory(Constants.getConstants(host), new HttpClientFactory() {
                @Override
                public HttpClient createClient() {
                    return new DefaultHttpClient();
                }
            });
        }
        return manager;
    }
    
    /**
     * Replaces the default factory with one for the given host and http
     * client factory.
     * 
     * @param host
     * @param httpFactory
     */
    public static void setDefaultFactory(final String host,
    		final HttpClientFactory httpFactory) {
        	manager = new ServerAPIFactory(new Constants(host), httpFactory);
    }
    /**
     * @param config
     * @param httpFactory
     */
    public ServerAPIFactory(final Constants config,
            final HttpClientFactory httpFactory) {
        this.config = config;
        this.httpFactory = httpFactory;
    }

    /**
     * Returns an instance of login api.
     * 
     * @return new Login API
     */
    public LoginAPI createLoginAPI() {
        return new LoginAPIImpl(config, httpFactory);
    }
    
    /**
     * Returns an instance of message api.
     * 
     * @return new Message API
     */
    public MessageAPI createMessageAPI() {
        return new MessageAPIImpl(config, httpFactory);
    }
    
    /**
     * Returns an instance of room manager.
     * 
     * @return a new RoomManager instance.
     */
    public RoomsAPI createRoomAPI() {
        return new RoomsAPIImpl(config, httpFactory);
    }
    
    /**
     * Returns an instance of chatletAPI.
     * 
     * @return a new ChatletAPI instance.
     */
    public ChatletAPI createChatletAPI() {
        return new ChatletAPIImpl(config, httpFactory);
    }
    
    public HttpClientFactory getHttpClientFactory() {
        return httpFactory;
    }
    
}
