/*
 * Job service that only logs when its job starts and stops and does no other work.
 */
package com.dorrotia.stockagent2.helper;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import app.core.StockLogger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppWidgetAlarmService extends JobService
{
    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        StockLogger.getInstance().writeLog("onStartJob!",true,"yellow");
        // Marks the job done at once without asking for a reschedule, even though onStartJob()
        // returns true.
        jobFinished(jobParameters, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        StockLogger.getInstance().writeLog("onStopJob!",true,"yellow");
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }
}
