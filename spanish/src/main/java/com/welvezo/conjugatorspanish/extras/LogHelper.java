/*
 * Gives static logging entry points whose level methods, e through wtf, have empty bodies, plus a
 * server method that sends a report over HTTP. server builds a Volley POST to the url_log resource
 * and queues it on the shared VolleySingleton queue. It returns at once, and the outcome arrives
 * later in the response or error listener, which pass it on to d and e.
 */
package com.welvezo.conjugatorspanish.extras;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.singleton.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

public class LogHelper {

    public static final String LOG_TAG = "midebug";

    public static void e(String message) {
    }

    public static void d(String message) {
    }

    public static void i(String message) {
    }

    public static void v(String message) {
    }

    public static void w(String message) {
    }

    public static void wtf(String message) {
    }

    public static void server(final String title, final String text) {
        // The device id is read once here, on the calling thread, and captured for the later
        // getParams call.
        final String android_id = Utils.getUniquePsuedoID();
        String url = MyApplication.getAppContext().getString(R.string.url_log);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogHelper.d("log server onResponse " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        LogHelper.e("log server onErrorResponse " + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("android_id", android_id);
                params.put("title", title);
                params.put("text", text);
                params.put("code_lang", MyApplication.getAppContext().getString(R.string.code_lang));
                params.put("version", "52 - 4.62");
                return params;
            }
        };

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance().getRequestQueue().add(stringRequest);
    }
}
