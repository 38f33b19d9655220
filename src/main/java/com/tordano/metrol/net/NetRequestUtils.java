/*
 * Sends requests to three server endpoints through the shared Volley queue and reduces each reply
 * to one listener call: success with a result string, or error with a message. The JSON POST paths
 * treat resp_code 000000 as success and hand back the whole response text. The metro path builds a
 * signed GET query, treats code 10000 as success and hands back the decoded data field. When a
 * BaseActivity and showLoading are given, the indicator is shown before queuing and stopped first
 * in each callback, so show and stop stay paired.
 */
package com.tordano.metrol.net;

import android.content.Intent;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.Utils.NetparamsHelper;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.activity.BaseActivity;
import com.tordano.metrol.config.Config;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class NetRequestUtils
{
    static String responseResult;
    /**
     * Delegates each check to the platform's default HttpsURLConnection verifier, so it accepts
     * exactly the host names that default accepts.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier()
    {
        public boolean verify(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Posts param as JSON to Config.requestUrl with an optional loading indicator; on a
     * server-side failure the listener gets resp_msg and the same message is also shown as a toast
     * on activity.
     */
    public static void callNetRequestPost(JSONObject param, final BaseActivity activity, final boolean showLoading, final NetRequestLisener listener)
    {
        if (showLoading)
        {
            activity.showLoading(true);
        }
        MyJsonRequest request = new MyJsonRequest(Request.Method.POST, Config.requestUrl, param, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // Loading is stopped before parsing, so the indicator closes even if the reply
                // cannot be read.
                if (showLoading)
                {
                    activity.stopLoading();
                }
                Utils.print("result  " + response.toString());
                try
                {
                    // A missing resp_code makes getString throw, which lands in the catch and
                    // reports the generic server error instead.
                    if (response.getString("resp_code").equals("000000"))//0为成功
                    {
                        listener.success(response.toString());
                    } else
                    {
                        // The listener is called before the toast; if resp_msg is absent, this
                        // line throws and the listener receives the generic message from the catch
                        // instead, with no toast.
                        listener.error(response.getString("resp_msg"));
                        activity.showToast(response.getString("resp_msg"));
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    listener.error("连接服务器异常");
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (showLoading)
                {
                    activity.stopLoading();
                }
                // Only a NoConnectionError triggers the broadcast; timeouts, server errors and
                // other Volley errors just report the generic server message.
                if (error instanceof com.android.volley.NoConnectionError)
                {
                    Utils.print("error--" + error);
                    listener.error("网络异常");
                    // Sent only on connection loss, carrying status 6 and an empty balance string
                    // for receivers of this action.
                    Intent intent = new Intent("com.metropay.update");
                    intent.putExtra("status", 6);
                    intent.putExtra("balance", "");
                    activity.sendBroadcast(intent);
                } else
                {
                    listener.error("连接服务器异常");
                }
            }
        });
        // A 10-second timeout and zero retries: each request is attempted once, and the backoff
        // multiplier has no effect since no retry happens.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        GlobalAppliction.getRequestQueue().add(request);
    }

    /**
     * Variant with no activity: it shows no loading or toast, sends no broadcast, and maps every
     * Volley error, connection loss included, to the same generic message.
     */
    public static void callNetRequestPost(JSONObject param, final NetRequestLisener listener)
    {
        MyJsonRequest request = new MyJsonRequest(Request.Method.POST, Config.requestUrl, param, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {

                Utils.print("result  " + response.toString());
                try
                {
                    // Same success test as above, but a failure only reaches the listener, with no
                    // toast.
                    if (response.getString("resp_code").equals("000000"))//0为成功
                    {
                        listener.success(response.toString());
                    } else
                    {
                        listener.error(response.getString("resp_msg"));
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    listener.error("连接服务器异常");
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                listener.error("连接服务器异常");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        GlobalAppliction.getRequestQueue().add(request);
    }

    /**
     * Sends a GET to Config.metroUrl with parameters encoded and signed by NetparamsHelper in the
     * query string; on code 10000 the listener gets the decoded data field rather than the whole
     * response.
     */
    public static void callMetroNetRequestPost(String token, List<Pair<String, String>> pairList, final BaseActivity activity, final boolean showLoading, final NetRequestLisener listener)
    {
        if (showLoading)
        {
            activity.showLoading();
        }
        NetparamsHelper phelper = new NetparamsHelper();
        // The returned map must hold the keys p, appkey and sign; a missing key yields null and
        // the replace call below throws NullPointerException.
        Map<String, String> p = phelper.encodeServerReq(pairList);

        // Spaces are stripped from each value before URL-encoding, so none reach the query as a
        // plus sign; token is appended as given, without encoding.
        String url = Config.metroUrl + "?p=" + URLEncoder.encode(p.get("p").replace(" ", "")) + "&appkey=" + URLEncoder.encode(p.get("appkey").replace(" ", "")) + "&token=" + token + "&sign=" + URLEncoder.encode(p.get("sign").replace(" ", ""));

        Utils.print(url);
        Request<String> stringRequest;
        // No retry policy is set here, so this request keeps Volley's default policy, unlike the
        // JSON paths.
        stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (showLoading)
                        {
                            activity.stopLoading();
                        }
                        JSONObject json;
                        try
                        {

                            Utils.print("response--" + response);
                            json = new JSONObject(response);
                            // Both code and msg are read before the check, so a reply lacking msg
                            // fails even when code is 10000 and is reported as the generic error.
                            String resp_code = json.getString("code");
                            String msg = json.getString("msg");
                            if (resp_code.equals("10000"))
                            {
                                NetparamsHelper phelper = new NetparamsHelper();
                                // data is decoded only on success; any exception from decoding is
                                // caught below and turns into the generic error instead of a
                                // success call.
                                String datajson = phelper.decodeServerResp(json.getString("data"));
                                Utils.print("data--" + datajson);
                                listener.success(datajson);
                                return;
                            } else
                            {
                                listener.error(msg);
                            }

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            listener.error("连接服务器异常");
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (showLoading)
                {
                    activity.stopLoading();
                }
                // Same connection-loss handling as the activity-bound JSON post: the broadcast
                // goes out only on NoConnectionError.
                if (error instanceof com.android.volley.NoConnectionError)
                {
                    Utils.print("error--" + error);
                    listener.error("网络异常");
                    Intent intent = new Intent("com.metropay.update");
                    intent.putExtra("status", 6);
                    intent.putExtra("balance", "");
                    activity.sendBroadcast(intent);
                } else
                {
                    listener.error("连接服务器异常");
                }
            }
        })
        {
        };
        Utils.print("request---");
        GlobalAppliction.getRequestQueue().add(stringRequest);
    }

    /**
     * Posts param as JSON to Config.wxreqUrl; with isQueryState true, resp_code api888888 is also
     * passed to success, so the caller must inspect resp_code itself to tell it from 000000.
     * Example: isQueryState false with resp_code api888888 goes to error with resp_msg.
     */
    public static void callWXRequestPost(final boolean isQueryState, JSONObject param, final BaseActivity activity, final boolean showLoading, final NetRequestLisener listener)
    {
        if (showLoading)
        {
            activity.showLoading();
        }
        MyJsonRequest request = new MyJsonRequest(Request.Method.POST, Config.wxreqUrl, param, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                if (showLoading)
                {
                    activity.stopLoading();
                }
                Utils.print("result  " + response.toString());
                try
                {
                    String resp_code = response.getString("resp_code");
                    if (resp_code.equals("000000"))//0为成功
                    {
                        listener.success(response.toString());
                    } else if (isQueryState)
                    {
                        if (resp_code.equals("api888888"))
                        {
                            listener.success(response.toString());
                        } else
                        {
                            listener.error(response.getString("resp_msg"));
                        }
                    } else
                    {
                        listener.error(response.getString("resp_msg"));
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // Parse failures and all network errors on this path share this one message,
                    // and no toast or broadcast is sent.
                    listener.error("通讯异常");
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (showLoading)
                {
                    activity.stopLoading();
                }
                listener.error("通讯异常");
            }
        });
        // A 20-second initial timeout with up to 3 retries; with the default multiplier of 1 each
        // retry doubles the timeout, so attempts wait 20, 40, 80 and 160 seconds, about five
        // minutes in the worst case.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        GlobalAppliction.getRequestQueue().add(request);
    }

}
