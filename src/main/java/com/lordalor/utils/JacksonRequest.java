/*
 * Sends a Volley request whose string body goes out as UTF-8 JSON, and turns the reply into an
 * object of the given class with a shared Jackson ObjectMapper. Volley calls getHeaders,
 * getBodyContentType and getBody to build the request. It then calls parseNetworkResponse on a
 * worker thread to decode the reply, and deliverResponse with the parsed object. A reply that
 * fails to parse reaches the error listener as a ParseError.
 */
package com.lordalor.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request that posts a JSON body and parses the JSON answer with Jackson into the given class.
 */
public class JacksonRequest<T> extends Request<T>
{
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;

    private final Response.Listener<T> mListener;
    private final Map<String, String> mHeaders;
    private final String mBody;
    private final Class<T> mClass;

    public JacksonRequest(int method, String url, String body, Response.Listener<T> listener,
                          Response.ErrorListener errorListener, Class<T> clazz)
    {
        // Without headers, Volley's default headers are used.
        this(method, url, null, body, listener, errorListener, clazz);
    }

    public JacksonRequest(int method, String url, Map<String, String> headers, String body,
                          Response.Listener<T> listener, Response.ErrorListener errorListener, Class<T> clazz)
    {
        super(method, url, errorListener);
        mHeaders = headers;
        mBody = body;
        mListener = listener;
        mClass = clazz;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        // Given headers replace the default set entirely rather than being added to it.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    public String getBodyContentType()
    {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError
    {
        try
        {
            // A null body sends no body at all.
            return mBody == null ? null : mBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not reached in practice;
            // it would send no body.
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            // The reply's charset header wins, and a reply without one is decoded as UTF-8.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // readValue throws an IOException for malformed JSON or JSON that does not fit the
            // class, which becomes a ParseError below.
            T result = ObjectMapperHolder.getObjectMapper().readValue(json, mClass);
            // parseCacheHeaders lets Volley cache the reply according to its HTTP caching headers.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e)
        {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response)
    {
        // Some callers fire and forget (null listener)
        if (mListener != null)
        {
            mListener.onResponse(response);
        }
    }

    /**
     * The one Jackson mapper of the app.
     */
    public static class ObjectMapperHolder
    {
        private static ObjectMapper sObjectMapper;

        /**
         * Created on first use; synchronized so that concurrent callers share one mapper, which
         * Jackson allows once it is configured.
         */
        public static synchronized ObjectMapper getObjectMapper()
        {
            if (sObjectMapper == null)
            {
                sObjectMapper = new ObjectMapper();
            }
            return sObjectMapper;
        }
    }
}
