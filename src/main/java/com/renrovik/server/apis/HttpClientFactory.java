package com.renrovik.server.apis;

import org.apache.http.client.HttpClient;

/**
 * Creates a HttpClient.
 * 
 *
 */
public interface HttpClientFactory {

    /**
     * Returns a new HttpClient
     * 
     * @return new Client
     */
    public HttpClient createClient();

}
