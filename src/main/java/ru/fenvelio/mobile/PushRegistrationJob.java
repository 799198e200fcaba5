/*
 * Runs PushManager.register on PushManager.IO and ends the job, asking for a reschedule whenever
 * registration returns false.
 */
package ru.fenvelio.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class PushRegistrationJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        PushManager.IO.execute(() -> jobFinished(params, !PushManager.register(this)));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
