/*
 * Fetches the app set ID from Google Play services and passes it to the callback on the calling
 * thread.
 */
package com.galbera.appset;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AppSetGetter {
    public static void getAppSetId(Context context, IAppSetIdCallback callback) {
        var client = AppSet.getClient(context);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();

        try {
            // Tasks.await blocks until the task ends and throws when called on the main thread;
            // that or any other failure sends "NATIVE_ERROR" instead of an ID.
            AppSetIdInfo result = Tasks.await(task);
            var id = result.getId();
            callback.onFinished(id);
        }
        catch (Exception exception) {
            callback.onFinished("NATIVE_ERROR");
        }
    }
}
