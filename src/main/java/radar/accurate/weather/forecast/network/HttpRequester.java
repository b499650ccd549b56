/*
 * Sends GET requests through the app-wide Volley queue from BaseApplication and reports results to
 * callbacks. All four senders follow one pattern: build a StringRequest whose body is decoded as
 * UTF-8, turn off caching, optionally cancel every queued request with the same tag, then queue
 * this one under that tag. They differ in the callback and what it receives. ResponseCallback gets
 * a success flag with text or an error. WeatherCallback gets a RequestType with either formatted
 * text or a numeric error code. Exceptions while queueing are swallowed, so the request is then
 * silently not sent.
 */
package radar.accurate.weather.forecast.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;

import radar.accurate.weather.forecast.BaseApplication;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;

public class HttpRequester {

    /**
     * On success the body goes through WeatherFormatter.formatResponse, and "" is sent if that
     * yields null. On failure the VolleyError object itself is passed, not its text.
     */
    public void sendRequest(String url, String tag, boolean shouldCancelOld, ResponseCallback callback) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String stringRes = WeatherFormatter.formatResponse(response);
                DebugLog.logd("response: " + stringRes);
                if (callback != null) {
                    callback.onResponse(true, stringRes == null ? "" : stringRes);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResponse(false, error);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Decodes the body as UTF-8 regardless of any charset in the response headers.
                    // Response.success still carries the parsed cache headers, although caching is
                    // turned off below.
                    String stringRes = new String(response.data, "UTF-8");
                    return Response.success(stringRes, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // A 5_000 ms timeout with 0 retries and a 0 backoff multiplier: one attempt, which fails
        // with a TimeoutError after 5 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5_000, 0, 0.0F));
        stringRequest.setShouldCache(false);

        try {
            if (shouldCancelOld) {
                // Cancelling by tag stops earlier requests under the same tag from delivering, so
                // only the newest one answers.
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {

        }
    }

    /**
     * Unlike sendRequest, this hands the raw body to the callback without formatResponse and
     * reports errors as String.valueOf(error). It sets no retry policy, so Volley's default
     * timeout and retry count apply.
     */
    public void sendRequestWithContext(Context context, String url, String tag, boolean shouldCancelOld, ResponseCallback callback) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.onResponse(true, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResponse(false, String.valueOf(error));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String stringRes = new String(response.data, "UTF-8");
                    return Response.success(stringRes, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setShouldCache(false);

        try {
            if (shouldCancelOld) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {

        }
    }

    /**
     * Reports success with formatted text and an empty extra tag, and maps Volley error classes to
     * numeric codes for onWeatherError.
     */
    public void sendRequestWithErrorCodes(final String url, String tag, boolean shouldCancelOld, final WeatherCallback callback, final RequestType requestType) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String stringRes = WeatherFormatter.formatResponse(response);
                DebugLog.logd("response: " + stringRes);
                if (callback != null) {
                    callback.onWeatherSuccess(requestType, stringRes, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                // errorCode starts at 0, but it reaches the callback only after a branch below has
                // set it.
                int errorCode = 0;
                if (callback != null) {
                    // Order matters: in Volley, NoConnectionError is a subclass of NetworkError,
                    // so it must be tested first to get 201 rather than 102. An error of any type
                    // not listed, such as a plain VolleyError, reaches no callback at all.
                    if (error instanceof TimeoutError) {
                        errorCode = 408;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        errorCode = 201;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        errorCode = 401;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof ServerError) {
                        errorCode = 100;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof NetworkError) {
                        errorCode = 102;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof ParseError) {
                        errorCode = 103;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String stringRes = new String(response.data, "UTF-8");
                    return Response.success(stringRes, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5_000, 0, 0.0F));
        stringRequest.setShouldCache(false);
        try {
            if (shouldCancelOld) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {

        }
    }

    /**
     * Same as sendRequestWithErrorCodes, except that extraTag is passed back with each success, so
     * a callback can tell apart several requests of the same RequestType.
     */
    public void sendRequestWithTag(String url,
                                   String tag,
                                   boolean cancelPrevious,
                                   final WeatherCallback callback,
                                   final RequestType requestType,
                                   final String extraTag) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // formatResponse is applied once here for the log and again for the callback.
                DebugLog.logd("response: " + WeatherFormatter.formatResponse(response));
                if (callback != null) {
                    callback.onWeatherSuccess(requestType, WeatherFormatter.formatResponse(response), extraTag);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                int errorCode = 0;
                if (callback != null) {
                    // Same mapping and order as in sendRequestWithErrorCodes: 408 timeout, 201 no
                    // connection, 401 auth failure, 100 server, 102 other network, 103 parse.
                    // Unlisted error types produce no callback.
                    if (error instanceof TimeoutError) {
                        errorCode = 408;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        errorCode = 201;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        errorCode = 401;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof ServerError) {
                        errorCode = 100;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof NetworkError) {
                        errorCode = 102;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    } else if (error instanceof ParseError) {
                        errorCode = 103;
                        callback.onWeatherError(requestType, errorCode, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String stringRes = new String(response.data, "UTF-8");
                    return Response.success(stringRes, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5_000, 0, 0.0F));
        stringRequest.setShouldCache(false);
        try {
            // cancelPrevious plays the same role as shouldCancelOld in the other senders.
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {

        }
    }
}
