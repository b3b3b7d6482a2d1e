package com.lordalor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lordalor.gcm.MyGcmListenerService;
import com.lordalor.models.Organization;
import com.lordalor.s3.ObserverService;
import com.lordalor.ui.activities.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts stubs/server (REST API, Firebase, S3 stand-ins) once per JVM, points the app at it through
 * the lordalor.* system properties, puts its state back to the seed between tests, and waits for the app's
 * network answers while the main looper runs.
 */
public final class TestServers
{
    /**
     * Set once by start() from the server's address line. They are null until the first reset().
     */
    public static String sApiUrl;
    public static String sFirebaseUrl;
    public static String sS3Url;

    /**
     * There is one server process per JVM, and every caller shares its command input and its
     * output lines. That is why reset() and held() are synchronized.
     */
    private static Process sProcess;
    private static BufferedReader sOutput;
    private static OutputStream sInput;

    private TestServers()
    {
    }

    /** Starts the stand-ins if needed, then resets their state and the app's singletons. */
    public static synchronized void reset()
    {
        try
        {
            if (sProcess == null)
            {
                start();
            }
            // The server answers a "reset" line with LORDALOR_RESET once its state is back to the
            // seed. Any earlier output lines are skipped.
            sInput.write("reset\n".getBytes(StandardCharsets.UTF_8));
            sInput.flush();
            String line;
            // If the server exits, readLine returns null and the wait ends without an error.
            while ((line = sOutput.readLine()) != null && !line.equals("LORDALOR_RESET"))
            {
                // skip
            }
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
        // The app's singletons are reset after the server's state, so each test starts from the
        // seed on both sides.
        AppState.reset();
        // The host's part: binding ObserverService hands the app its binder
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run real service binding. Registering ObserverService's binder for
        // its component is what lets the app's bindService calls receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObserverService.class),
                Robolectric.setupService(ObserverService.class).onBind(null));
    }

    private static void start() throws IOException
    {
        // The script path is resolved against the working directory, so tests run from the project
        // root. The server's stderr is passed through so its errors show in the test output.
        sProcess = new ProcessBuilder("node", new File("stubs/server/server.js").getAbsolutePath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        sInput = sProcess.getOutputStream();
        sOutput = new BufferedReader(new InputStreamReader(sProcess.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Output before the address line is ignored. The line has the form LORDALOR_STUBS followed
        // by a JSON object with "api", "firebase" and "s3".
        while ((line = sOutput.readLine()) != null && !line.startsWith("LORDALOR_STUBS "))
        {
            // skip
        }
        // A null line means the process closed its output before announcing its addresses.
        if (line == null)
        {
            throw new IOException("stubs/server did not start (npm ci in stubs/server?)");
        }
        try
        {
            JSONObject addresses = new JSONObject(line.substring("LORDALOR_STUBS ".length()));
            sApiUrl = addresses.getString("api");
            sFirebaseUrl = addresses.getString("firebase");
            sS3Url = addresses.getString("s3");
        }
        catch (Exception e)
        {
            // The whole line is kept as the message so that a malformed address line shows in the
            // failure.
            throw new IOException(line, e);
        }
        // The app reads its endpoints from these properties. start() runs inside the first
        // reset(), so they are set before AppState.reset() and before any activity is built.
        System.setProperty("lordalor.api.url", sApiUrl);
        System.setProperty("lordalor.firebase.url", sFirebaseUrl);
        System.setProperty("lordalor.s3.endpoint", sS3Url);
        // s3rver accepts signed requests only with its own keys
        System.setProperty("lordalor.s3.accessKey", "S3RVER");
        System.setProperty("lordalor.s3.secretKey", "S3RVER");
        // The process is only destroyed when the JVM exits. Between tests it only receives
        // "reset".
        Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
    }

    /**
     * What the REST stand-in holds that the app never asks for: "pushes", the GCM pushes it has sent since the last
     * reset (each: team, userId, deviceId, data); "sessions", each sign-in (team, userId, deviceId, device_type).
     */
    public static synchronized JSONArray held(String what)
    {
        try
        {
            // The name goes to the server as a command line. The answer is the first line starting
            // with LORDALOR_HELD, followed by a JSON array.
            sInput.write((what + "\n").getBytes(StandardCharsets.UTF_8));
            sInput.flush();
            String line;
            while ((line = sOutput.readLine()) != null && !line.startsWith("LORDALOR_HELD "))
            {
                // skip
            }
            // If the server exited first, line is null and substring throws, which surfaces as an
            // AssertionError.
            return new JSONArray(line.substring("LORDALOR_HELD ".length()));
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Sends a message to an acme chat (chatType 1: group, 2: contact) through the REST stand-in, as the member would
     * from another device, and returns its id.
     */
    public static long send(String email, String password, int chatType, long chatId, String text)
    {
        try
        {
            // Every call signs the sender in afresh, so its tokenId comes from the server and
            // never from the app's saved login.
            JSONObject user = api(new JSONObject().put("method", "login").put("team", "acme").put("email", email)
                    .put("password", password).toString()).getJSONObject("user");
            // chatType 1 posts to a group under project_id; any other value posts to a contact
            // chat under contact_id. nanoTime gives each call its own temp_id.
            return api(new JSONObject().put("method", chatType == 1 ? "message_create" : "contact_message_create")
                    .put("team", "acme").put("tokenId", user.getString("tokenId")).put("userId", user.getString("userId"))
                    .put("description", text).put("is_file", 0).put(chatType == 1 ? "project_id" : "contact_id", chatId)
                    .put("temp_id", System.nanoTime()).toString()).getLong("message_id");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * GCM's part: delivers to MyGcmListenerService the newest push that the REST stand-in holds for the user, and
     * returns the message it carries.
     */
    public static JSONObject deliverPush(long userId)
    {
        JSONArray pushes = held("pushes");
        // Walking from the end makes the newest push for the user win when several are held.
        for (int i = pushes.length() - 1; i >= 0; i--)
        {
            JSONObject push = pushes.optJSONObject(i);
            if (push.optLong("userId") == userId)
            {
                // The push's data.message is itself a JSON string. It is handed on unparsed, as
                // GCM would, and parsed only for the return value.
                String message = push.optJSONObject("data").optString("message");
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
                // startCommand(0, 1) means no flags and start id 1.
                Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
                try
                {
                    return new JSONObject(message);
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        // No push has been sent to this user since the last reset.
        throw new AssertionError("no push for user " + userId + " in " + pushes);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition)
    {
        // The deadline is 15000 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            // Idling first runs callbacks that network threads have already posted. The condition
            // is therefore checked once more after the deadline passes, before the wait gives up.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            try
            {
                // The 20 ms pause lets background threads finish and post without the loop
                // spinning.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts one request to the REST stand-in, as the app would, and returns its JSON answer. */
    public static JSONObject api(String body)
    {
        try
        {
            // Every request goes to the same URL; the "method" field in the body picks the
            // operation.
            HttpURLConnection connection = (HttpURLConnection) new URL(sApiUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))
            {
                writer.write(body);
            }
            StringBuilder answer = new StringBuilder();
            // For an HTTP error status getInputStream throws, which surfaces as an AssertionError.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Line breaks are dropped, which leaves the JSON intact.
                    answer.append(line);
                }
            }
            return new JSONObject(answer.toString());
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs in through LoginActivity as the user would (login, team and chat sync) and returns the Intent with which
     * the app then opens HomeActivity.
     */
    public static Intent signIn(String email, String password, long teamId, String teamName)
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Organization team = new Organization();
        team.id = teamId;
        team.name = teamName;
        // The team is passed in by id and name instead of being picked from a list on screen.
        activity.initLogin(email, password, team);
        // The sign-in is done once the activity asks to start its next activity. That Intent is
        // returned, not launched, so the caller decides whether to build HomeActivity from it.
        waitFor("the sign-in to open HomeActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
