// Stand-in for Play services' App Set client: the app-set id is a random UUID made once and kept
// in this app's SharedPreferences.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class AppSetIdClient {
    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        try {
            SharedPreferences preferences = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
            String id = preferences.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("id", id).commit();
            }
            // Already finished here; Play services completes later.
            return new Task<>(new AppSetIdInfo(id), null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }
}
