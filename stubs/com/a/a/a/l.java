/* Thin stand-in under the obfuscated name that the code imports: the request params of the
   served async HTTP library (com.loopj.android:android-async-http), which does the work. */
package com.a.a.a;

import com.loopj.android.http.RequestParams;

public class l extends RequestParams {
    public void a(String key, Object value) {
        put(key, value);
    }
}
