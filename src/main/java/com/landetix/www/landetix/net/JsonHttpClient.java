/*
 * Sends a form-encoded POST or a query-string GET and parses the response body as a single JSON
 * object. Both branches set up a fresh DefaultHttpClient with 25-second connect and read timeouts,
 * then share one path that reads the body into text. Every failure returns null instead of an
 * exception, whether it comes from the network, a body that is not a JSON object, or an unknown
 * method.
 */
package com.landetix.www.landetix.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class JsonHttpClient {
    public JSONObject request(String serviceUrl, String requestMethod, List<NameValuePair> requestParams) {
        // Each call keeps its own stream, text and result, so calls on other threads cannot
        // overwrite them.
        InputStream responseStream = null;
        String responseText = "";
        JSONObject response = null;
        DefaultHttpClient requestHttpClient = null;
        try {
            // The comparison is case-sensitive. "post" or any other method leaves responseStream
            // null, the reader below throws, and the result is null.
            if (requestMethod.equals("POST")) {
                HttpParams requestParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(requestParameters, 25000);
                HttpConnectionParams.setSoTimeout(requestParameters, 25000);
                requestHttpClient = new DefaultHttpClient();
                requestHttpClient.setParams(requestParameters);
                HttpPost postRequest = new HttpPost(serviceUrl);
                postRequest.setEntity(new UrlEncodedFormEntity(requestParams));
                HttpResponse serviceResponse = requestHttpClient.execute(postRequest);
                HttpEntity responseEntity = serviceResponse.getEntity();
                responseStream = responseEntity.getContent();
            } else if (requestMethod.equals("GET")) {
                HttpParams requestParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(requestParameters, 25000);
                HttpConnectionParams.setSoTimeout(requestParameters, 25000);
                requestHttpClient = new DefaultHttpClient();
                requestHttpClient.setParams(requestParameters);
                // Each pair becomes name=value, and the pairs are joined with '&' and
                // percent-encoded as UTF-8.
                String paramString = URLEncodedUtils.format(requestParams, "utf-8");
                // For example, the pair ("id", "7") turns the URL into URL + "?id=7". An empty
                // list still appends a bare "?".
                serviceUrl += "?" + paramString;
                HttpGet getRequest = new HttpGet(serviceUrl);
                HttpResponse serviceResponse = requestHttpClient.execute(getRequest);
                HttpEntity responseEntity = serviceResponse.getEntity();
                responseStream = responseEntity.getContent();
            }
            // The body is decoded as UTF-8, the encoding of JSON, with an 8-character buffer. Each
            // line gets "\n" back, so line breaks survive.
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream, "utf-8"), 8);
            StringBuilder responseBuilder = new StringBuilder();
            String line = "";
            while ((line = responseReader.readLine()) != null)
                responseBuilder.append(line + "\n");
            responseStream.close();
            responseText = responseBuilder.toString();
            // A body holding a JSON array or plain text makes the constructor throw, which the
            // catch turns into null.
            response = new JSONObject(responseText);
        } catch (Exception ex) {
            response = null;
        } finally {
            // Closes the client's connection, also when reading the body failed.
            if (requestHttpClient != null) {
                requestHttpClient.getConnectionManager().shutdown();
            }
        }
        return response;
    }
}
