package com.bratavia.wateratmrechargebluetooth.helper;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts the pairs form-encoded to the url and returns the response body, or "" when the call
 * fails.
 */
public class ServerConnection {
    /**
     * When this system property is set (such as http://127.0.0.1:8080), its value takes the place
     * of the scheme and host of every server URL that the app calls.
     */
    public static final String SERVER_PROPERTY = "wateratm.server";

    private final ArrayList<NameValuePair> postParameters;
    private final String url;

    public ServerConnection(ArrayList<NameValuePair> postParameters, String url) {
        this.postParameters = postParameters;
        this.url = url;
    }

    public static String url(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public String execute() {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(url(url));
            httppost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            HttpEntity entity = httpclient.execute(httppost).getEntity();
            return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
