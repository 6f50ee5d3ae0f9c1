// Stand-in for android.support.v4.app.JobIntentService (support library 26+, missing from the served
// 25.3.1): enqueueWork starts the service; each intent it is started with is queued and handled one
// by one on a worker thread through onHandleIntent, and the service stops itself once the queue is
// empty.
package android.support.v4.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.ArrayDeque;

public abstract class JobIntentService extends Service {
    private final ArrayDeque<Intent> queue = new ArrayDeque<Intent>();
    private HandlerThread workerThread;
    private Handler workerHandler;
    private int lastStartId;

    /**
     * Starts cls with a copy of the work's action and extras. The job id only names the job for the
     * system's job scheduler, which this stand-in does not use.
     */
    public static void enqueueWork(Context context, Class cls, int jobId, Intent work) {
        // Only action and extras reach the service, unlike the real class, which passes the whole
        // work intent.
        Intent intent = new Intent(context, cls);
        intent.setAction(work.getAction());
        intent.putExtras(work);
        context.startService(intent);
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("JobIntentService[" + getClass().getSimpleName() + "]");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queue) {
            queue.add(intent);
            lastStartId = startId;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                handleNext();
            }
        });
        return START_REDELIVER_INTENT;
    }

    private void handleNext() {
        Intent intent;
        synchronized (queue) {
            intent = queue.poll();
        }
        onHandleIntent(intent);
        synchronized (queue) {
            if (queue.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        workerThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
