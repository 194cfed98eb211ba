/* Thin stand-in under the obfuscated name that the code imports: the client of the served
   async HTTP library (com.loopj.android:android-async-http), which does the work. */
package com.a.a.a;

import com.loopj.android.http.AsyncHttpClient;

public class a_2 extends AsyncHttpClient {
    public a_2(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }

    public void a(int timeout) {
        setTimeout(timeout);
    }

    public void a(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }

    public void a(String header, String value) {
        addHeader(header, value);
    }

    public void a(String url, l params, c handler) {
        post(url, params, handler);
    }
}
