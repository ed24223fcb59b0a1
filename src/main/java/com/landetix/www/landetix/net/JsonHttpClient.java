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

/**
 * The response, responseText and responseStream fields are static, so every instance shares them
 * and each call to request overwrites them.
 */
public class JsonHttpClient {
    static InputStream responseStream = null;
    static String responseText = "";
    static JSONObject response = null;
    /**
     * requestMethod must be exactly "POST" or "GET" (case-sensitive). Any exception, including a
     * body that is not a JSON object, makes this return null.
     */
    public JSONObject request(String serviceUrl, String requestMethod, List<NameValuePair> requestParams) {
        InputStream responseEntity;
        try {
            if (requestMethod.equals("POST")) {
                HttpParams requestParameters = new BasicHttpParams();
                // Both the connect and read timeouts are 25000 ms, i.e. 25 seconds.
                HttpConnectionParams.setConnectionTimeout(requestParameters, 25000);
                HttpConnectionParams.setSoTimeout(requestParameters, 25000);
                DefaultHttpClient requestHttpClient = new DefaultHttpClient();
                requestHttpClient.setParams(requestParameters);
                HttpPost postRequest = new HttpPost(serviceUrl);
                postRequest.setEntity(new UrlEncodedFormEntity(requestParams));
                HttpResponse serviceResponse = requestHttpClient.execute(postRequest);
                HttpEntity requestEntity = serviceResponse.getEntity();
                responseEntity = requestEntity.getContent();
                responseStream = responseEntity;
            } else if (requestMethod.equals("GET")) {
                HttpParams requestParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(requestParameters, 25000);
                HttpConnectionParams.setSoTimeout(requestParameters, 25000);
                DefaultHttpClient requestHttpClient = new DefaultHttpClient();
                requestHttpClient.setParams(requestParameters);
                String paramString = URLEncodedUtils.format(requestParams, "utf-8");
                // The parameters become a query string. An empty list still appends a bare "?".
                serviceUrl += "?" + paramString;
                HttpGet postRequest = new HttpGet(serviceUrl);
                HttpResponse serviceResponse = requestHttpClient.execute(postRequest);
                HttpEntity requestEntity = serviceResponse.getEntity();
                responseEntity = requestEntity.getContent();
                responseStream = responseEntity;
            }
            // The body is decoded as ISO-8859-1 with an 8-character buffer. Each line gets "\n"
            // back, so line breaks survive.
            BufferedReader requestReader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder responseBuilder = new StringBuilder();
            String temp = "";
            while ((temp = requestReader.readLine()) != null)
                responseBuilder.append(temp + "\n");
            responseStream.close();
            responseText = responseBuilder.toString();
            // Text that is not a JSON object throws here and ends in the catch below.
            response = new JSONObject(responseText);
        } catch (Exception ex) {
            response = null;
        }
        return response;
    }
}
