/*
 * Volley request that sends a JSONObject as its text body and hands the reply to the listener as a
 * JSONObject. Parsing happens in parseNetworkResponse, where a bad charset or malformed JSON
 * becomes a ParseError delivered to the error listener instead of the success listener.
 */
package com.tordano.metrol.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以JSON为报文体发送，应答按JSON对象解析；应答未指明字符集时按UTF-8
 */
public class MyJsonRequest extends JsonRequest<JSONObject>
{
    public MyJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        // A null JSONObject sends no body at all rather than the text "null".
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Cache headers from the reply are kept so Volley's cache can honour them.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e)
        {
            return Response.error(new ParseError(e));
        } catch (JSONException e)
        {
            return Response.error(new ParseError(e));
        }
    }
}
