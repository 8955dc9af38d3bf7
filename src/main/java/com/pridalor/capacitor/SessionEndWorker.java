/*
 * Runs when the delayed job queued by SessionTracker comes due: it ends the session unless an
 * activity is in the foreground, then drains StOperationRepo, and always reports success.
 */
package com.pridalor.capacitor;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class SessionEndWorker extends Worker {
    public SessionEndWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        SessionTracker.getInstance().endSessionFromWorker(getApplicationContext());
        StOperationRepo.getInstance().drainAsync(getApplicationContext());
        return Result.success();
    }
}
