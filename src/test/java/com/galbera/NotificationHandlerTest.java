/*
 * Checks that getNotificationExtras turns two kinds of launch intent into JSON text. The first
 * kind is a notification id pointing at a Base64 record in shared preferences; the second is a
 * Firebase-style set of extras. A successful conversion leaves the intent with no extras. Missing,
 * unknown or truncated data gives null.
 */
package com.galbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.galbera.notificationhandler.NotificationHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a 4-byte big-endian length and then the UTF-8 bytes; null is written as length 0, the
     * same as an empty string.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Stores a notification the way Unity's notification package serializes it. */
    private void store(int id, String data) {
        // Each notification lives in its own preferences file named after its id, under the key
        // "data".
        context.getSharedPreferences("u_notification_data_" + id, 0).edit().putString("data", data).commit();
    }

    /**
     * The record starts with the "UNOT" tag and the int 2, then the id and the fields in fixed
     * order. The asserts show title "Hi", text "Body", the fire time, usesChronometer true,
     * showWhen false and data "payload". Base64.DEFAULT adds line breaks, which the reader has to
     * accept.
     */
    private static String serialize(int id, long fireTime) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("UNOT".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(2);
        out.writeInt(id);
        writeString(out, "Hi");
        writeString(out, "Body");
        writeString(out, "icon_0");
        writeString(out, null);
        out.writeLong(fireTime);
        out.writeLong(-1);
        writeString(out, null);
        out.writeBoolean(true);
        out.writeBoolean(false);
        writeString(out, "payload");
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    private static Intent unityIntent(int id) {
        return new Intent().putExtra("com.unity.NotificationID", id);
    }

    @Test
    public void unityLocalNotificationBecomesJson() throws Exception {
        store(7, serialize(7, -1));
        Intent intent = unityIntent(7);
        // With fire time -1, fireTime is absent from the JSON, and neither the icon string nor the
        // null strings appear.
        assertEquals("{\"id\":7,\"title\":\"Hi\",\"text\":\"Body\",\"usesChronometer\":true,\"showWhen\":false,\"data\":\"payload\"}",
                NotificationHandler.getNotificationExtras(context, intent));
        assertNull(intent.getExtras());

        store(8, serialize(8, 5000));
        // A positive fire time such as 5000 is carried over as fireTime.
        assertEquals(5000, new JSONObject(NotificationHandler.getNotificationExtras(context, unityIntent(8))).getLong("fireTime"));
    }

    @Test
    public void firebaseBundleBecomesJson() throws Exception {
        Bundle analytics = new Bundle();
        analytics.putString("campaign", "spring");
        Intent intent = new Intent().putExtra("gcm.n.analytics_data", analytics)
                .putExtra("count", 3).putExtra("flag", true).putExtra("big", 5_000_000_000L)
                .putExtra("ratio", 1.5d).putExtra("scale", 2.5f).putExtra("none", (String) null);
        // A nested Bundle becomes a nested object. Int, boolean, long and double keep their types,
        // the float 2.5f becomes the string "2.5", and a null extra becomes JSONObject.NULL.
        JSONObject json = new JSONObject(NotificationHandler.getNotificationExtras(context, intent));
        assertEquals("spring", json.getJSONObject("gcm.n.analytics_data").getString("campaign"));
        assertEquals(3, json.get("count"));
        assertEquals(true, json.get("flag"));
        assertEquals(5_000_000_000L, json.get("big"));
        assertEquals(1.5d, json.get("ratio"));
        assertEquals("2.5", json.get("scale"));
        assertEquals(JSONObject.NULL, json.get("none"));
        assertNull(intent.getExtras());
    }

    @Test
    public void missingOrBrokenDataGivesNull() {
        assertNull(NotificationHandler.getNotificationExtras(context, null));
        assertNull(NotificationHandler.getNotificationExtras(context, new Intent()));
        // An intent whose only extra is "title" still gives null.
        assertNull(NotificationHandler.getNotificationExtras(context, new Intent().putExtra("title", "x")));
        assertNull(NotificationHandler.getNotificationExtras(context, unityIntent(9)));
        // Id 10 stores only the tag and one byte, so the record is cut short and gives null.
        store(10, Base64.encodeToString(new byte[] {'U', 'N', 'O', 'T', 0}, Base64.DEFAULT));
        assertNull(NotificationHandler.getNotificationExtras(context, unityIntent(10)));
    }
}
