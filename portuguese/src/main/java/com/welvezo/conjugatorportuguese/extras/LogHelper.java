/*
 * Static logging facade. The level methods have empty bodies, so calls to them produce no output.
 * server sends one log entry as a Volley POST to the URL in R.string.url_log. Each entry carries
 * the device pseudo-id, a title, the text, the app's language code and a fixed version string. The
 * response and error callbacks route back into d and e, which do nothing.
 */
package com.welvezo.conjugatorportuguese.extras;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.singleton.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

public class LogHelper {
    public static final String LOG_TAG = "midebug";

    public static void v(String msg) {
    }

    public static void wtf(String msg) {
    }

    public static void d(String msg) {
    }

    public static void e(String msg) {
    }

    public static void i(String msg) {
    }

    public static void w(String msg) {
    }

    /**
     * Returns at once: the request runs on the shared Volley queue, and a failure only reaches the
     * error listener.
     */
    public static void server(final String title, final String message) {
        // Computed once and captured as final, so getParams can read it later when Volley builds
        // the request body.
        final String android_id = Utils.getUniquePsuedoID();

        //Send the log entry to the log endpoint
        final String url = MyApplication.getAppContext().getString(R.string.url_log);

        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        d("log server onResponse " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        e("log server onErrorResponse " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("android_id", android_id);
                params.put("title", title);
                params.put("text", message);
                params.put("code_lang", MyApplication.getAppContext().getString(R.string.code_lang));
                // The version string is a literal and is not read from the build.
                params.put("version", "52 - 4.62");
                return params;
            }
        };

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance().getRequestQueue().add(sr);
    }

}
