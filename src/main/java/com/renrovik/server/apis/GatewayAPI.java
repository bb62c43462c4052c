/*
 * Builds and runs HTTP requests against the gateway REST API, then reads their response bodies. A
 * caller first gets a URI from getURI, builds a POST, DELETE or GET request carrying the token in
 * the "apikey" header, runs it with getResponse, and reads the reply with extractBodyAsString or
 * extractBodyAsJSON. The Constants and HttpClientFactory given to the constructor are the only
 * state, and every request builder and getResponse depend on them.
 */
package com.renrovik.server.apis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class GatewayAPI {

	/** Creates the http clients used to execute requests. */
	private HttpClientFactory httpfactory;
	/**
	 * Supplies the protocol, host, gateway base path and version parameter for every request built
	 * here.
	 */
	private Constants constants;

	/**
	 * Creates a gateway API with the given config and http client factory.
	 * 
	 * @param constants
	 * @param httpfactory
	 */
	public GatewayAPI(final Constants constants,
			final HttpClientFactory httpfactory) {
		this.constants = constants;
		this.httpfactory = httpfactory;
	}

	/**
	 * Returns the config
	 * 
	 * @return config
	 */
	public Constants getConfig() {
		return constants;
	}

	/**
	 * Authorization header.
	 * 
	 * @return authorization header.
	 */
	public String getGatewayAuthHeaderName() {
		return "apikey";
	}

	/**
	 * Creates the authentication header
	 * 
	 * @param token
	 * @return authentication header.
	 */
	public String createGatewayAuthHeader(final String token) {
		// The header value is the token itself, with no prefix or encoding.
		return token;
	}

	/**
	 * Builds uri for given path
	 * 
	 * @param path
	 * @return
	 */
	public URI getURI(final String path) {
		final URIBuilder builder = new URIBuilder()
				.setScheme(getConfig().getProtocol())
				.setHost(getConfig().getHost())
				.setPath(getConfig().getBasePathGateway() + path);
		// If building fails, the stack trace is printed and null is returned, so callers receive a
		// null URI instead of an exception.
		URI uri = null;
		try {
			uri = builder.build();
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Sends its parameters as a form body rather than in the query string; params must not be
	 * null, unlike the DELETE and GET builders.
	 */
	public HttpPost createPostRequest(final URI uri,
			final Map<String, String> params, final String token)
			throws Exception {
		final HttpPost post = new HttpPost(uri);
		post.addHeader(new BasicHeader(getGatewayAuthHeaderName(),
				createGatewayAuthHeader(token)));

		final List<NameValuePair> allParams = new ArrayList<NameValuePair>();
		// The version pair is added first, so it leads the body, e.g. {text: "hi there"} encodes
		// as v=1.1&text=hi+there.
		allParams.add(new BasicNameValuePair(getConfig().getVersion(), getConfig()
				.getCurrentVersion()));

		for (final String key : params.keySet()) {
			allParams.add(new BasicNameValuePair(key, params.get(key)));
		}
		UrlEncodedFormEntity entity;
		try {
			// Encodes the pairs as application/x-www-form-urlencoded using UTF-8.
			entity = new UrlEncodedFormEntity(allParams, HTTP.UTF_8);
		} catch (final UnsupportedEncodingException e) {
			throw e;
		}
		post.setEntity(entity);
		return post;
	}

	/**
	 * Puts the parameters in the query string and adds no version pair; null params give the bare
	 * URI.
	 */
	public HttpDelete createDeleteRequest(final URI uri,
			final Map<String, String> params, final String token)
			throws Exception {
		final URIBuilder builder = new URIBuilder(uri);

		if (params != null) {
			for (final Entry<String, String> param : params.entrySet()) {
				builder.addParameter(param.getKey(), param.getValue());
			}
		}
		// A URISyntaxException from build propagates to the caller.
		final HttpDelete delete = new HttpDelete(builder.build());

		delete.addHeader(new BasicHeader(getGatewayAuthHeaderName(),
				createGatewayAuthHeader(token)));
		return delete;

	}

	/**
	 * Built the same way as the DELETE request: parameters go in the query, the token goes in the
	 * header, and no version pair is added.
	 */
	public HttpGet createGETRequest(final URI uri,
			final Map<String, String> params, final String token)
			throws Exception {

		final URIBuilder builder = new URIBuilder(uri);

		if (params != null) {
			for (final Entry<String, String> param : params.entrySet()) {
				builder.addParameter(param.getKey(), param.getValue());
			}
		}

		final HttpGet get = new HttpGet(builder.build());

		get.addHeader(new BasicHeader(getGatewayAuthHeaderName(),
				createGatewayAuthHeader(token)));
		return get;
	}

	/**
	 * @param gm
	 * @return
	 */
	public HttpResponse getResponse(final HttpUriRequest gm) throws Exception {
		// A new client comes from the factory on every call; the response is returned with its
		// body unread, for the extract methods.
		final HttpClient httpClient = httpfactory.createClient();
		try {
			return httpClient.execute(gm);
		} catch (final ClientProtocolException e) {
			// Protocol and I/O failures are both wrapped in a plain Exception whose message
			// includes the request line.
			throw new Exception("Unable to execute:" + gm.toString(), e);
		} catch (final IOException e) {
			throw new Exception("Unable to execute:" + gm.toString(), e);
		}
	}

	/**
	 * @param response
	 * @return
	 */
	protected static String extractBodyAsString(final HttpResponse response)
			throws Exception {
		// An empty body leaves this as "".
		String webData = "";
		// Closing the reader, on error too, releases the response stream and its connection.
		try (final BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()))) {
			final StringBuilder builder = new StringBuilder();
			// Reads line by line and appends "\n" after each line, so line endings become "\n" and
			// a non-empty body ends with one.
			for (String aux = ""; (aux = reader.readLine()) != null;) {
				builder.append(aux);
				builder.append("\n");
			}
			webData = builder.toString();
		} catch (final IllegalStateException e) {
			// getContent throws IllegalStateException when the entity's content can no longer be
			// read.
			throw new Exception("Unable to parse response", e);

		} catch (final IOException e) {
			throw new Exception("Unable to parse response", e);
		}
		return webData;
	}

	/**
	 * Parses the json body of response
	 * 
	 * @param response
	 * @return : Json Obect parsed from the body of response.
	 * @throws Exception
	 */
	protected static JSONObject extractBodyAsJSON(final HttpResponse response)
			throws Exception {
		// The JSONObject constructor throws if the body text is not a JSON object.
		return new JSONObject(extractBodyAsString(response));
	}
}
