// Stand-in for the loader library's asynchronous loader state; a loader overrides the hooks.
package content;

import java.util.concurrent.Semaphore;

public class AsyncLoader {
    public Object listener;
    public boolean started;
    public boolean reset = true;
    public boolean abandoned;
    public boolean contentChanged;
    public final Semaphore permits = new Semaphore(0);

    public void onStartLoading() {
    }

    public void cancelLoad() {
    }
}
