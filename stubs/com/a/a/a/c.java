/* Thin stand-in under the obfuscated name that the code imports: the response handler of the
   served async HTTP library (com.loopj.android:android-async-http). */
package com.a.a.a;

import com.loopj.android.http.AsyncHttpResponseHandler;

public abstract class c extends AsyncHttpResponseHandler {
}
