/*
 * Job service that keeps a NetworkReceiver registered for connectivity broadcasts while its job
 * runs. The receiver is created in onCreate() with this service as listener, registered in
 * onStartJob() and unregistered in onStopJob().
 */
package com.dorrotia.stockagent2.helper;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkService extends JobService implements NetworkReceiver.NetworkListener
{
    public static NetworkService instance;
    public NetworkReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new NetworkReceiver(this);
    }
            

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If a direct start is killed, the system restarts it and redelivers its last intent.
        return START_REDELIVER_INTENT;

    }

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // True keeps the job running until the scheduler stops it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        unregisterReceiver(receiver);
        // True asks for the job to be rescheduled.
        return true;
    }



}
