/*
 * A Thread subclass that holds the Context and java.util.logging Handler given at construction,
 * plus a private working flag that starts false.
 */
package in.ixradex.discover_branding;

import android.content.Context;

import java.util.logging.Handler;

public class BackgroundTask<Params, Progress, Result> extends Thread {
    Context context;
    Handler handler;
    private boolean isWorking = false;

    public BackgroundTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }
}
