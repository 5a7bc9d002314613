// Stand-in for Google Pay's com.google.android.gms.wallet.AutoResolveHelper
// (play-services-wallet is not served by the registries here).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

/** Hands the outcome of a task back to the activity's onActivityResult under the request code. */
public class AutoResolveHelper {
    /** Result code sent when the task failed. */
    public static final int RESULT_ERROR = 1;


    public static <TResult extends AutoResolvableResult> void resolveTask(
            Task<TResult> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> {
            Intent data = new Intent();
            int resultCode = RESULT_ERROR;
            if (done.isSuccessful()) {
                done.getResult().putIntoIntent(data);
                resultCode = Activity.RESULT_OK;
            }
            PendingIntent result = activity.createPendingResult(requestCode, data,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            try {
                if (result == null) {
                    Log.w("AutoResolveHelper", "No pending result to deliver the task's outcome");
                } else {
                    result.send(resultCode);
                }
            } catch (PendingIntent.CanceledException e) {
                Log.w("AutoResolveHelper", "Result not delivered", e);
            }
        });
    }
}
