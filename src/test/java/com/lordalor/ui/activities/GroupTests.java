package com.lordalor.ui.activities;

import android.content.Context;

import com.lordalor.TestServers;
import com.lordalor.models.MyCreds;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Test helper for the group screens: asks the REST stand-in as a signed-in user, and reads or writes what
 * Firebase holds through its REST side (as another member's device would write it)
 */
final class GroupTests
{
    private GroupTests()
    {
    }

    /** Sends a method as the user signed in to the app; extra is the body's other fields ("\"k\":v,…"). */
    static JSONObject api(Context context, String method, String extra)
    {
        MyCreds creds = MyCreds.getInstance(context);
        return as(creds.mOrgName, creds.mTokenId, creds.mUserId, method, extra);
    }

    /** Sends a method with another session (from TestServers.api login) */
    static JSONObject as(String team, String tokenId, long userId, String method, String extra)
    {
        // The body is built by concatenation with no escaping, so values must hold no quotes or
        // backslashes. extra follows a comma only when it is non-empty: "project_id" and
        // "\"project_id\":1" give {"method":"project_id",…,"userId":1,"project_id":1}.
        return TestServers.api("{\"method\":\"" + method + "\",\"team\":\"" + team + "\",\"tokenId\":\"" + tokenId
                + "\",\"userId\":" + userId + (extra.isEmpty() ? "" : "," + extra) + "}");
    }

    /** Signs in through the REST stand-in only (another device of that user) and returns its tokenId */
    static String login(String email, String password, String team)
    {
        return TestServers.api("{\"method\":\"login\",\"team\":\"" + team + "\",\"email\":\"" + email
                + "\",\"password\":\"" + password + "\"}").optJSONObject("user").optString("tokenId");
    }

    static JSONObject readFirebase(String path)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(TestServers.sFirebaseUrl + "/" + path + ".json")
                    .openConnection();
            try (InputStream in = connection.getInputStream())
            {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                // Firebase answers the literal null for an empty path; that becomes Java null. Any
                // other non-object value fails to parse and fails the test.
                return text.equals("null") ? null : new JSONObject(text);
            }
        }
        catch (Exception e)
        {
            // Every I/O or parse failure becomes an AssertionError, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /** Writes a value as another member's app would (a system message for someone, for instance) */
    static void writeFirebase(String path, String json)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(TestServers.sFirebaseUrl + "/" + path + ".json")
                    .openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection does not finish the request until the response is read; reading it
            // also turns an error status into an exception.
            connection.getInputStream().close();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Waits (running the app's main looper) until Firebase holds something at path */
    static JSONObject waitForFirebase(String path)
    {
        // The path is read once inside the poll and again for the returned value.
        TestServers.waitFor(path + " in Firebase", () -> readFirebase(path) != null);
        return readFirebase(path);
    }

    /** The system messages in an inbox, by push key */
    static JSONObject systemMessages(String userPath)
    {
        JSONObject messages = readFirebase(userPath);
        // An empty inbox gives an empty object, never null.
        return messages == null ? new JSONObject() : messages;
    }

    /** Waits for an inbox to hold a system message and returns the newest one */
    static JSONObject lastSystemMessage(String path)
    {
        JSONObject messages = waitForFirebase(path);
        String last = null;
        for (Iterator<String> keys = messages.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            // Firebase push keys sort by creation time as strings, so the greatest key is the
            // newest message; hand-written keys such as "removed" compare by the same string
            // order.
            if (last == null || key.compareTo(last) > 0)
            {
                last = key;
            }
        }
        return messages.optJSONObject(last);
    }
}
