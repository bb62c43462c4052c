package com.renrovik.server.apis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Builds and executes requests against the chatlet manager API.
 * 
 *
 */
public class ChatletManagerAPI {

	/** Creates the http clients used to execute requests. */
    private HttpClientFactory httpfactory;
    private Constants constants;

	/**
	 * Creates a chatlet manager API with the given config and http client factory.
	 * 
	 * @param constants
	 * @param httpfactory
	 */
	public ChatletManagerAPI(final Constants constants,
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
	public String getAuthHeaderName() {
		return "Authorization";
	}
	
	public String createAuthHeader(final String token, final String userId) {
		return "Gupshup " + userId + ":" + token + ":" + "echat";
	}

	/**
	 * Builds uri for given path
	 * 
	 * @param path
	 * @return
	 */
	public URI getURI(final String path) {
		return getURI(path, "");
	}

	/**
	 * Builds uri for give path and query
	 * 
	 * @param path
	 * @param query
	 * @return
	 */
	public URI getURI(final String path, final String query) {
		final URIBuilder builder = new URIBuilder()
				.setScheme(getConfig().getProtocol())
				.setHost(getConfig().getHost())
				.setPath(getConfig().getBasePathChatletmanagerapi() + path)
				.setCustomQuery(query.isEmpty() ? null : query);
		URI uri = null;
		try {
			uri = builder.build();
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * @param uri
	 * @param params
	 * @return
	 */
	public HttpGet createGetRequest(final URI uri,
			final Map<String, String> params, final String token, final String userId)
			throws Exception {
		final HttpGet gm = new HttpGet(uri);
		gm.addHeader(new BasicHeader(getAuthHeaderName(), createAuthHeader(token, userId)));
		gm.addHeader(new BasicHeader("Accept",
				"application/vnd.gupshup.privatechat-v1+json"));
		final List<NameValuePair> allParams = new ArrayList<NameValuePair>();
		allParams.add(new BasicNameValuePair(getConfig().getVersion(), getConfig()
				.getCurrentVersion()));
		if (params != null) {
			for (final String key : params.keySet()) {
				allParams.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		gm.setURI(new URIBuilder(uri).addParameters(allParams).build());
		return gm;
	}

	/**
	 * @param gm
	 * @return
	 */
	public HttpResponse getResponse(final HttpUriRequest gm) throws Exception {
		final HttpClient httpClient = httpfactory.createClient();
		try {
			return httpClient.execute(gm);
		} catch (final ClientProtocolException e) {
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
		String webData = "";
		// Closing the reader, on error too, releases the response stream and its connection.
		try (final BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()))) {
			final StringBuilder builder = new StringBuilder();
			for (String aux = ""; (aux = reader.readLine()) != null;) {
				builder.append(aux);
				builder.append("\n");
			}
			webData = builder.toString();
		} catch (final IllegalStateException e) {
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
		return new JSONObject(extractBodyAsString(response));
	}

}
