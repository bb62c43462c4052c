/*
 * Uploads a file to an S3 bucket from a local path, a remote HTTP URL or a base64 string, and
 * returns a JSON description of it. Each upload first asks the application server for temporary
 * session credentials and builds a fresh S3 client and TransferManager in the US East 1 region. It
 * then streams the content under a random UUID key, blocks until the transfer ends, and asks the
 * server for the file's URL. The three public methods share this sequence and differ only in how
 * they obtain the stream, MIME type and size. Clients live for one call and are shut down in
 * finally, and any failure is rethrown as a RuntimeException wrapping the cause.
 */
package com.renrovik.client.utils;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.renrovik.client.logging.TeamChatLogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AwsFileUploader {

    /**
     * Both paths stay relative until the constructor prefixes them with the application URL, which
     * is why they are not final. The upload path ends in a slash before its query is added.
     */
    private String GET_TOKEN_URL = "/EChatUtils/getAWSToken";
    private String GET_UPLOAD_URL = "/EChatUtils/getAWSFileUrl/";
    /**
     * The bucket is both the S3 target of every upload and the bucket parameter sent when asking
     * the server for the file URL, so the two always agree.
     */
    private static final String BUCKET = "renrovik.com";

    private String userId;
    private String token;

    /**
     * The paths are prefixed on this instance only. Each instance holds one user id and token,
     * which go into the Authorization header of both server calls.
     */
    public AwsFileUploader( String token, String userId, String applicationUrl) {
        this.token = token;
        this.userId = userId;
        GET_TOKEN_URL = applicationUrl + GET_TOKEN_URL;
        GET_UPLOAD_URL = applicationUrl + GET_UPLOAD_URL;
    }

    /**
     * Headers are applied before any connection step. When params is non-null, they are written as
     * a URL-encoded UTF-8 body; getToken passes null, so its request carries headers only.
     */
    private String sendGet(String url, Map<String, String> headers, Map<String, String> params) throws Exception {

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // optional default is GET
        con.setRequestMethod("GET");

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if (params != null) {
            List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramsList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(getQuery(paramsList));
            writer.flush();
            writer.close();
            out.close();
        }


        // getResponseCode performs the request. For an error status, getInputStream below throws
        // an IOException, so the caller gets an exception rather than a body.
        int responseCode = con.getResponseCode();
        TeamChatLogManager.getLogger().info("\nSending 'GET' request to URL : " + url);
        TeamChatLogManager.getLogger().info("Response Code : " + responseCode);

        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        // readLine drops line breaks, so a multi-line body is joined into one string; the base64
        // and JSON bodies read here do not need them.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }

    /**
     * The server answers with base64 text, which is decoded with commons-codec and parsed as JSON.
     * The upload methods read its ak, sk and st values as the access key, secret key and session
     * token, so a missing one throws a JSONException there.
     */
    private JSONObject getToken() throws JSONException, Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Gupshup " + this.userId + ":" + this.token + ":echat");
        headers.put("Accept", "application/vnd.gupshup.privatechat-v1+json");
        headers.put("version", "v1");
        String jsonResponse = sendGet(GET_TOKEN_URL, headers, null);
        return new JSONObject(new String(Base64.decodeBase64(jsonResponse.getBytes())));
    }

    private String getFileUrl(String mimeType, String fileId) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Gupshup " + this.userId + ":" + this.token + ":echat");
        headers.put("Accept", "application/vnd.gupshup.privatechat-v1+json");
        headers.put("version", "v1");
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(GET_UPLOAD_URL);
        httpget.addHeader("Authorization", "Gupshup " + this.userId + ":" + this.token + ":echat");
        httpget.addHeader("Accept", "application/vnd.gupshup.privatechat-v1+json");
        httpget.addHeader("version", "v1");
        // URIBuilder percent-encodes each parameter, so a MIME type such as image/png fits in the
        // query. The server reply must be JSON with a url string, or getString throws.
        URI uri = new URIBuilder(GET_UPLOAD_URL).addParameter("fileId", fileId)
                .addParameter("bucket", BUCKET)
                .addParameter("fileMime", mimeType)
                .build();
        httpget.setURI(uri);

        try {
            HttpResponse httpResponse = httpclient.execute(httpget);
            String jsonResponse = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new JSONObject(jsonResponse).getString("url");
        } finally {
            // The client is made for this one request, so its connections are released here.
            httpclient.getConnectionManager().shutdown();
        }
    }


    /**
     * Joins name=value pairs with &, URL-encoding each side in UTF-8. URLEncoder turns a space
     * into a plus, so name a with value x y becomes a=x+y, and an empty list gives an empty
     * string.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * The token is fetched first, so a server failure ends the call before the file is opened.
     * probeContentType may return null when the type cannot be determined, and that null goes into
     * both the metadata and the result.
     */
    public JSONObject uploadByFilePath(String filePath) {
        AmazonS3Client s3 = null;
        TransferManager tm = null;
        try {
            JSONObject token = getToken();
            BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(
                    token.getString("ak"),
                    token.getString("sk"),
                    token.getString("st"));

            s3 = new AmazonS3Client(sessionCredentials);
            s3.setRegion(Region.getRegion(Regions.US_EAST_1));
            tm = new TransferManager(s3);

            // file.length() is 0 for a missing file; opening the stream below then throws
            // FileNotFoundException, which the catch wraps.
            File file = new File(filePath.toString());

            String mimeType = Files.probeContentType(Paths.get(filePath));
            // A random UUID is the object key, so two uploads of the same file never share a key.
            // The same id is later sent to the server to look up the URL.
            final String fileId = UUID.randomUUID().toString();
            final long fileSize = file.length();
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(mimeType);
            // Giving the content length up front lets the SDK stream the input without first
            // buffering it in memory to measure it.
            metadata.setContentLength(fileSize);
            // TransferManager processes all transfers asynchronously,
            // so this call will return immediately.
            Transfer upload = tm.upload(new PutObjectRequest(BUCKET, fileId, new FileInputStream(file), metadata));
            // The listener keeps a running byte total and logs a whole-number percentage: for a
            // 2000-byte file, a total of 500 bytes logs 25. When the file is empty, no bytes move,
            // so the division never runs.
            upload.addProgressListener(new ProgressListener() {

                long total = 0;
                int progress = 0;

                @Override
                public void progressChanged(ProgressEvent pe) {
                    total += pe.getBytesTransferred();
                    TeamChatLogManager.getLogger().info("RichMedia filesize" +
                            String.valueOf(fileSize) + " transferred: " + String.valueOf(total));
                    if (total > 0) {
                        progress = (int) ((total * 100) / fileSize);
                    }
                    TeamChatLogManager.getLogger().info("Current Upload Progres : " + progress);
                }
            });
            // waitForCompletion blocks until the transfer ends and throws if it failed, so the URL
            // is requested only for an object that was stored.
            upload.waitForCompletion();
            String fileUrl = getFileUrl(mimeType, fileId);
            TeamChatLogManager.getLogger().info("Uploaded File URL : " + fileUrl);
            JSONObject fileDetails = new JSONObject();
            fileDetails.put("fileMime", mimeType);
            fileDetails.put("fileUrl", fileUrl);
            fileDetails.put("thumbBase64", fileUrl);
            fileDetails.put("fileSize", fileSize);
            fileDetails.put("fileId", fileId);
            return fileDetails;

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // To ensure that the network connections doesn't remain open,
            // call shutdownNow.
            if (tm != null) {
                tm.shutdownNow();
            }
            if (s3 != null) {
                s3.shutdown();
            }
        }
    }

    /**
     * Streams the remote response body straight into S3 without a local copy. The MIME type is the
     * raw Content-Type header, which may include parameters such as a charset.
     */
    public JSONObject uploadByHttpUrl(String httpUrl) {
        AmazonS3Client s3 = null;
        TransferManager tm = null;
        try {
            JSONObject token = getToken();
            BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(
                    token.getString("ak"),
                    token.getString("sk"),
                    token.getString("st"));

            s3 = new AmazonS3Client(sessionCredentials);
            s3.setRegion(Region.getRegion(Regions.US_EAST_1));
            tm = new TransferManager(s3);

            HttpURLConnection con = (HttpURLConnection) new URL(httpUrl).openConnection();
            // optional default is GET
            con.setRequestMethod("GET");

            // A non-success status does not stop the upload here. Instead, getInputStream below
            // throws for an error status, and the catch wraps that.
            int responseCode = con.getResponseCode();
            TeamChatLogManager.getLogger().info("\nSending 'GET' request to URL : " + httpUrl);
            TeamChatLogManager.getLogger().info("Response Code : " + responseCode);
            String mimeType = con.getContentType();
            final String fileId = UUID.randomUUID().toString();
            // getContentLengthLong returns -1 when the server sends no Content-Length (chunked).
            // The metadata then leaves the length out, and the size is the count of bytes sent.
            final long fileSize = con.getContentLengthLong();
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(mimeType);
            if (fileSize >= 0)
                metadata.setContentLength(fileSize);
            // TransferManager processes all transfers asynchronously,
            // so this call will return immediately.
            Transfer upload = tm.upload(new PutObjectRequest(BUCKET, fileId, con.getInputStream(), metadata));
            upload.addProgressListener(new ProgressListener() {

                long total = 0;
                int progress = 0;

                @Override
                public void progressChanged(ProgressEvent pe) {
                    total += pe.getBytesTransferred();
                    TeamChatLogManager.getLogger().info("RichMedia filesize" +
                            String.valueOf(fileSize) + " transferred: " + String.valueOf(total));
                    // The extra fileSize check guards two cases. With an unknown length of -1 the
                    // percentage would be negative, and with a length of 0 the long division would
                    // throw ArithmeticException inside the listener.
                    if (total > 0 && fileSize > 0) {
                        progress = (int) ((total * 100) / fileSize);
                    }
                    TeamChatLogManager.getLogger().info(progress);
                }
            });
            upload.waitForCompletion();
            String fileUrl = getFileUrl(mimeType, fileId);
            TeamChatLogManager.getLogger().info("File URL : " + fileUrl);
            JSONObject fileDetails = new JSONObject();
            fileDetails.put("fileMime", mimeType);
            fileDetails.put("fileUrl", fileUrl);
            fileDetails.put("thumbBase64", fileUrl);
            fileDetails.put("fileSize", fileSize >= 0 ? fileSize : upload.getProgress().getBytesTransferred());
            fileDetails.put("fileId", fileId);
            return fileDetails;

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // To ensure that the network connections doesn't remain open,
            // call shutdownNow.
            if (tm != null) {
                tm.shutdownNow();
            }
            if (s3 != null) {
                s3.shutdown();
            }
        }
    }

    /**
     * The whole decoded payload is held in memory. guessContentTypeFromStream reads the leading
     * bytes and resets the stream, which a ByteArrayInputStream supports, and it returns null for
     * content it does not recognise.
     */
    public JSONObject uploadByBase64String(String base64String) {
        AmazonS3Client s3 = null;
        TransferManager tm = null;
        try {
            JSONObject token = getToken();
            BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(
                    token.getString("ak"),
                    token.getString("sk"),
                    token.getString("st"));

            s3 = new AmazonS3Client(sessionCredentials);
            s3.setRegion(Region.getRegion(Regions.US_EAST_1));
            tm = new TransferManager(s3);

            byte[] decodedBytes = Base64.decodeBase64(base64String.getBytes());
            String mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(decodedBytes));
            final String fileId = UUID.randomUUID().toString();
            // An empty string decodes to zero bytes, so fileSize is 0; the progress total then
            // stays 0 and the percentage division is skipped.
            final long fileSize = decodedBytes.length;
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(mimeType);
            metadata.setContentLength(fileSize);
            // TransferManager processes all transfers asynchronously,
            // so this call will return immediately.
            Transfer upload = tm.upload(new PutObjectRequest(BUCKET, fileId, new ByteArrayInputStream(decodedBytes), metadata));
            upload.addProgressListener(new ProgressListener() {

                long total = 0;
                int progress = 0;

                @Override
                public void progressChanged(ProgressEvent pe) {
                    total += pe.getBytesTransferred();
                    TeamChatLogManager.getLogger().info("RichMedia filesize" +
                            String.valueOf(fileSize) + " transferred: " + String.valueOf(total));
                    if (total > 0) {
                        progress = (int) ((total * 100) / fileSize);
                    }
                    TeamChatLogManager.getLogger().info(progress);
                }
            });
            upload.waitForCompletion();
            String fileUrl = getFileUrl(mimeType, fileId);
            TeamChatLogManager.getLogger().info("File URL : " + fileUrl);
            JSONObject fileDetails = new JSONObject();
            fileDetails.put("fileMime", mimeType);
            fileDetails.put("fileUrl", fileUrl);
            fileDetails.put("thumbBase64", fileUrl);
            fileDetails.put("fileSize", fileSize);
            fileDetails.put("fileId", fileId);
            return fileDetails;

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // To ensure that the network connections doesn't remain open,
            // call shutdownNow.
            if (tm != null) {
                tm.shutdownNow();
            }
            if (s3 != null) {
                s3.shutdown();
            }
        }
    }

}
