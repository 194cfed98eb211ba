/*
 * Decodes each successful body as UTF-8 JSON and passes the object through handleSuccess to
 * onSuccess(int, Header[], JSONObject). A body that does not parse goes to onFailure(int,
 * Throwable) with the parse error and the original status, so a 200 with bad JSON counts as a
 * failure. Both hooks do nothing unless overridden.
 */
package com.VelsaTo.FREEProxy.api;

import org.apache.http.Header;
import org.json.JSONObject;

public class JsonResponseHandler extends com.a.a.a.c {
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        JSONObject response;
        try {
            response = new JSONObject(new String(responseBody, "UTF-8"));
        } catch (Exception e) {
            onFailure(statusCode, e);
            return;
        }
        handleSuccess(statusCode, headers, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, error);
    }

    public void handleSuccess(int statusCode, Header[] headers, JSONObject response) {
        onSuccess(statusCode, headers, response);
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onFailure(int statusCode, Throwable error) {
    }
}
