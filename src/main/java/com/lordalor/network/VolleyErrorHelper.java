package com.lordalor.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordalor.R;
import com.lordalor.utils.JacksonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps Volley errors to strings shown to the user.
 */
public class VolleyErrorHelper {

    /**
     * Returns appropriate message which is to be displayed to the user
     * against the specified error object.
     *
     * @param error The error for which message need to be returned.
     * @param ctx   Context to resolve String resources
     * @return A valid user visible message stating the type of error (if occurred)
     */
    public static String getMessage(Object error, Context ctx) {
        // TimeoutError is checked before the server and network groups, so it keeps its own
        // message.
        if (error instanceof TimeoutError) {
            return ctx.getResources().getString(R.string.error_server_down);
        } else if (isServerProblem(error)) {
            return handleServerError(error, ctx);
        } else if (isNetworkProblem(error)) {
            return ctx.getResources().getString(R.string.error_no_internet);
        }
        return ctx.getResources().getString(R.string.error_general);
    }

    /**
     * Returns the error type which occurred during the request (if any).
     *
     * @param error The error which occurred during the request.
     * @param ctx   Context to resolve String resources
     * @return Error type corresponding to the request
     */
    public static String getErrorType(Object error, Context ctx) {
        // Returns a category label rather than a message. Unlike getMessage, ServerError and
        // AuthFailureError each get their own label here.
        String errorType;
        if (error instanceof TimeoutError)
            errorType = ctx.getResources().getString(R.string.error_server_timeout);
        else if (error instanceof ServerError)
            errorType = ctx.getResources().getString(R.string.error_server_down);
        else if (error instanceof AuthFailureError)
            errorType = ctx.getResources().getString(R.string.error_auth_failed);
        else if (error instanceof NetworkError)
            errorType = ctx.getResources().getString(R.string.error_no_internet);
        else if (error instanceof NoConnectionError)
            errorType = ctx.getResources().getString(R.string.error_no_internet);
        else if (error instanceof ParseError)
            errorType = ctx.getResources().getString(R.string.error_parsing_failed);
        else
            errorType = ctx.getResources().getString(R.string.error_general);
        return errorType;
    }


    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Called only for a ServerError or AuthFailureError, so the cast to VolleyError holds.
     */
    private static String handleServerError(Object err, Context ctx) {
        VolleyError error = (VolleyError) err;
        String msg;
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // For 404, 422 and 401 the body is read as a JSON object of strings, and its "error"
            // value is shown. Any other status gets the server-down text.
            switch (response.statusCode) {
                case 404:
                case 422:
                case 401:
                    try {
                        ObjectMapper objectMapper = JacksonRequest.ObjectMapperHolder.getObjectMapper();
                        TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {
                        };
                        HashMap<String, String> result = objectMapper.readValue(response.data, typeRef);
                        if (result != null && result.containsKey("error"))
                            msg = result.get("error");
                        else
                            msg = error.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = error.getMessage();
                    }
                    break;
                default:
                    msg = ctx.getResources().getString(R.string.error_server_down);
                    break;
            }
        } else
            msg = ctx.getResources().getString(R.string.error_general);
        return msg;
    }
}
