/*
 * Job service that keeps a ChargingReceiver registered for battery broadcasts while its job runs.
 * onCreate() builds the receiver with this service as its listener, onStartJob() registers it and
 * onStopJob() unregisters it.
 */
package com.dorrotia.stockagent2.helper;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ChargingService extends JobService implements ChargingReceiver.ChargingListener
{
    public static ChargingService instance;
    public ChargingReceiver receiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new ChargingReceiver(this);
    }
            

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the service is also started directly and then killed, the system restarts it and
        // redelivers the last intent.
        return START_REDELIVER_INTENT;

    }

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // True keeps the job running until the scheduler stops it, and the receiver stays
        // registered meanwhile.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        // Unregistering a receiver that isn't registered throws, so that case is only logged.
        try
        {
            if (receiver!=null)
                unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // True asks for the job to be rescheduled.
        return true;
    }


}
