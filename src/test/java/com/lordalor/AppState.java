package com.lordalor;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Test helper: the app keeps singletons in static fields that outlive one test's Application.
 * reset() forgets them, so that each test starts from a clean app.
 */
public final class AppState
{
    /**
     * Every static, non-final, non-primitive field of these classes is nulled, whatever it holds.
     */
    private static final String[] SINGLETON_HOLDERS = {
            "com.lordalor.database.SqlManager",
            "com.lordalor.database.SqlHelper",
            "com.lordalor.models.MyCreds",
            "com.lordalor.network.VolleyManager",
            "com.lordalor.network.VolleyRequests",
            "com.lordalor.utils.SPManager",
            "com.lordalor.utils.Broadcasts",
            "com.lordalor.utils.NotificationHelper",
            "com.lordalor.s3.S3Helper",
    };

    private AppState()
    {
    }

    public static void reset()
    {
        try
        {
            // Requests of earlier tests would still answer, in this test, to screens of their old Application
            Field volley = Class.forName("com.lordalor.network.VolleyManager").getDeclaredField("mInstance");
            volley.setAccessible(true);
            // Read before the loop below nulls mInstance, which would lose the queues.
            Object volleyManager = volley.get(null);
            if (volleyManager != null)
            {
                for (String queueName : new String[]{"mRequestQueue", "mMessageRequestQueue"})
                {
                    Field queueField = volleyManager.getClass().getDeclaredField(queueName);
                    queueField.setAccessible(true);
                    RequestQueue queue = (RequestQueue) queueField.get(volleyManager);
                    // Pending requests are cancelled first, then the queue threads stop, so no
                    // late response is delivered.
                    queue.cancelAll(request -> true);
                    queue.stop();
                }
            }
            for (String name : SINGLETON_HOLDERS)
            {
                for (Field field : Class.forName(name).getDeclaredFields())
                {
                    int modifiers = field.getModifiers();
                    // Final fields cannot be set, and setting null into a primitive field would
                    // throw IllegalArgumentException.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive())
                    {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // Firebase keeps one connection per host, with every listener on it, for the whole JVM: earlier tests'
            // screens would still hear (and act on, in their old Application) what later tests write. Drop them.
            Class<?> repoManager = Class.forName("com.firebase.client.core.RepoManager");
            Field instance = repoManager.getDeclaredField("instance");
            Field repos = repoManager.getDeclaredField("repos");
            instance.setAccessible(true);
            repos.setAccessible(true);
            Map<?, ?> reposByContext = (Map<?, ?>) repos.get(instance.get(null));
            synchronized (reposByContext)
            {
                for (Object reposOfContext : reposByContext.values())
                {
                    for (Object repo : ((Map<?, ?>) reposOfContext).values())
                    {
                        // The lookup uses the repo's runtime class as the parameter type, so it
                        // only finds a method declared with exactly that class.
                        repoManager.getMethod("interrupt", repo.getClass()).invoke(null, repo);
                    }
                }
                // Cleared after interrupting, so the next lookup builds a fresh connection.
                reposByContext.clear();
            }
            // ButterKnife ignores clicks until its debounce flag is re-enabled on the main looper of an earlier test
            Field clicksEnabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
            clicksEnabled.setAccessible(true);
            clicksEnabled.setBoolean(null, true);
        }
        catch (ReflectiveOperationException e)
        {
            // A renamed or missing field fails the test at once instead of leaving old state
            // behind.
            throw new AssertionError(e);
        }
    }
}
