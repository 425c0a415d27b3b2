/*
 * Turns the extras of a launch intent into a JSON string, or null when there is nothing to report.
 * An intent that carries a Unity notification ID is resolved through a per-ID preferences entry
 * holding a Base64 blob. convertUnityNotificationToJson decodes that blob field by field using
 * deserializeString. An intent without that ID but with the Firebase analytics key has its extras
 * bundle copied key by key through convertBundleToJson. In both cases the intent's extras and
 * flags are cleared once data is found.
 */
package com.galbera.notificationhandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {
    private static final String TAG = "NotificationAdapter";
    private static final String NOTIFICATION_ID_EXTRA = "com.unity.NotificationID";
    private static final String NOTIFICATION_DATA = "data";
    private static final String NOTIFICATION_ID_KEY = "id";
    private static final String NOTIFICATION_TITLE_KEY = "title";
    private static final String NOTIFICATION_TEXT_KEY = "text";
    private static final String NOTIFICATION_DELIVERY_TIME_KEY = "fireTime";
    private static final String NOTIFICATION_REPEAT_INTERVAL_KEY = "repeatInterval";
    private static final String NOTIFICATION_BIG_TEXT_KEY = "bigText";
    private static final String NOTIFICATION_USES_CHRONOMETER_KEY = "usesChronometer";
    private static final String NOTIFICATION_SHOW_WHEN_KEY = "showWhen";
    private static final String NOTIFICATION_DATA_KEY = NOTIFICATION_DATA;

    /**
     * Processes notification data from intent
     *
     * @param unityActivity The context used to read stored notification data
     * @param data Data to process. The data always comes from intent
     * @return Returns notification data in JSON format if any. If notification data is not found
     * null is return instead
     */
    public static String getNotificationExtras(Context unityActivity, Intent data) {
        // A null intent carries nothing to extract, so there is nothing to log.
        if (data == null) {
            return null;
        }

        Bundle extras = data.getExtras();
        if (extras == null || extras.isEmpty()) {
            Log.e(TAG, "No extras in intent");
            return null;
        }
        // Check if this is a unityandroid notification or firebase notification
        if (!extras.containsKey(NOTIFICATION_ID_EXTRA) && !extras.containsKey("gcm.n.analytics_data")) {
            Log.d(TAG, "No notification data found in extras");
            return null;
        }

        // The extras are copied before the intent is wiped, so the rest of the method reads the
        // copy; calling again with the same intent returns null because its extras are now gone.
        final Bundle bundle = new Bundle(extras);
        data.replaceExtras((Bundle)null);
        data.setFlags(0);

        String json;
        // A missing ID defaults to -1, which selects the Firebase branch, so a stored notification
        // with ID -1 would be handled the same way.
        int notificationId = bundle.getInt(NOTIFICATION_ID_EXTRA, -1);
        JSONObject jsonObject;
        if(notificationId != -1) { // Unity local notification
            // For example, ID 42 reads the "data" entry of preferences file
            // "u_notification_data_42", opened in private mode 0.
            final String notificationData =
                    unityActivity.getSharedPreferences(String.format("u_notification_data_%s", notificationId), 0).getString(NOTIFICATION_DATA, null);
            Log.d(TAG, "Raw notification data: " + notificationData);

            if (notificationData == null) {
                return null;
            }

            jsonObject = convertUnityNotificationToJson(notificationData);
        } else { // Firebase notification
            jsonObject = convertBundleToJson(bundle);
        }

        // The Unity converter returns an empty object after any parse error, and an empty bundle
        // gives one too; both are reported as null.
        if (jsonObject.length() == 0) {
            return null;
        }

        json = jsonObject.toString();
        Log.d(TAG, "Final JSON: " + json);
        return json;
    }

    /**
     * Reads a 4-byte big-endian length, then that many bytes as UTF-8. A length of zero or less
     * means the field is absent and yields null. A single read may return fewer bytes than
     * requested, which logs an error and gives an empty string instead of throwing.
     */
    private static String deserializeString(DataInputStream dataStream) throws IOException {
        int size = dataStream.readInt();
        if (size <= 0) {
            return null;
        }
        byte[] data = new byte[size];
        int len = dataStream.read(data);
        if (len != size) {
            Log.e(TAG, "Insufficient amount of bytes read");
            return "";
        }
        return new String(data, "UTF-8");
    }

    /**
     * Fields are read in a fixed order that must match how the blob was written: 4 magic bytes,
     * version, ID, title, text, icon, sound, delivery time, repeat interval, big text, two flags,
     * user data. A change in any field's size or position shifts every later field.
     */
    private static JSONObject convertUnityNotificationToJson(String notificationData) {
        try {
            byte[] bytes = Base64.decode(notificationData, Base64.DEFAULT);
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
            DataInputStream dataStream = new DataInputStream(byteInputStream);

            byte[] versionMagic = new byte[4];
            // The magic bytes are discarded and the version is only logged, so neither is checked
            // against an expected value.
            dataStream.read(versionMagic, 0, 4);
            int version = dataStream.readInt();
            Log.d(TAG, "Notification version: " + version);

            int notificationId = dataStream.readInt();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(NOTIFICATION_ID_KEY, notificationId);

            String title = deserializeString(dataStream);
            if (title != null) {
                jsonObject.put(NOTIFICATION_TITLE_KEY, title);
            }

            String text = deserializeString(dataStream);
            if (text != null) {
                jsonObject.put(NOTIFICATION_TEXT_KEY, text);
            }

            // Icon and sound are read only to advance the stream and are never put into the JSON.
            String icon = deserializeString(dataStream);
            String customSound = deserializeString(dataStream);
            long deliveryTime = dataStream.readLong();
            // A value of -1 means unset and leaves the key out; the repeat interval below uses the
            // same rule.
            if (deliveryTime != -1) {
                jsonObject.put(NOTIFICATION_DELIVERY_TIME_KEY, deliveryTime);
            }
            long repeatInterval = dataStream.readLong();
            if (repeatInterval != -1) {
                jsonObject.put(NOTIFICATION_REPEAT_INTERVAL_KEY, repeatInterval);
            }
            String bigText = deserializeString(dataStream);
            if (bigText != null) {
                jsonObject.put(NOTIFICATION_BIG_TEXT_KEY, bigText);
            }
            boolean usesChronometer = dataStream.readBoolean();
            jsonObject.put(NOTIFICATION_USES_CHRONOMETER_KEY, usesChronometer);
            boolean showWhen = dataStream.readBoolean();
            jsonObject.put(NOTIFICATION_SHOW_WHEN_KEY, showWhen);

            String userData = deserializeString(dataStream);
            if (userData != null) {
                jsonObject.put(NOTIFICATION_DATA_KEY, userData);
            }

            return jsonObject;
        } catch (Exception exception) {
            Log.e(TAG, "Failed to deserialize notification: " + exception.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Copies each bundle entry, recursing into nested bundles and storing types other than the
     * five listed by their toString. A key that JSONObject rejects, such as a Double that is NaN,
     * is logged and skipped so the other keys are kept.
     */
    private static JSONObject convertBundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                if (value == null) {
                    json.put(key, JSONObject.NULL);
                } else if (value instanceof Bundle) {
                    // handle nested bundles
                    json.put(key, convertBundleToJson((Bundle) value));
                } else if (value instanceof String || value instanceof Integer || value instanceof Boolean
                        || value instanceof Long || value instanceof Double) {
                    json.put(key, value);
                } else {
                    // fallback: use toString() for unknown types
                    json.put(key, value.toString());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to put key=" + key + " into JSON: " + e.getMessage());
            }
        }
        return json;
    }
}
