// Stand-in for Fresco's Fresco entry point (com.facebook.drawee.backends.pipeline): initialize() once per Application, then controller builders.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Fresco
{
    private static Context sContext;
    // fetches remote images off the main thread
    private static ExecutorService sExecutor;

    public static synchronized void initialize(Context context)
    {
        sContext = context.getApplicationContext();
        if (sExecutor == null)
        {
            // Unlike real Fresco's cached image pipeline, this stub only starts an unbounded pool
            // of daemon fetch threads.
            sExecutor = Executors.newCachedThreadPool(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread thread = new Thread(r, "fresco-fetch");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    public static synchronized PipelineDraweeControllerBuilder newDraweeControllerBuilder()
    {
        if (sContext == null)
        {
            throw new IllegalStateException("Fresco.initialize(Context) has not been called");
        }
        return new PipelineDraweeControllerBuilder(sContext, sExecutor);
    }
}
