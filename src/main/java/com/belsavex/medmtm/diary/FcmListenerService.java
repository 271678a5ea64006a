/*
 * Converts incoming push payloads into JSON strings and passes them to native code through
 * onRemoteNotification. The boolean flag tells native code where a payload came from: true for a
 * message delivered to this service, false for the extras of a tapped notification. New
 * registration tokens are forwarded to native code too.
 */
package com.belsavex.medmtm.diary;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belsavex.logger.Logger;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService
{
    /**
     * Takes a clicked notification's extras bundle, turns each extra into a JSON member and
     * returns the native handler's result to the caller.
     */
    static boolean onRemoteNotificationClicked(Bundle bundle)
    {
        JSONObject json = new JSONObject();

        Set<String> keys = bundle.keySet();
        for (String key : keys)
        {
            try
            {
                // JSONObject.wrap converts the value into a JSON-compatible form; a key that
                // throws is logged and skipped, and the remaining keys still go through.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            }
            catch(JSONException e)
            {
                Logger.err("onRemoteNotificationClicked", e);
            }
        }

        return onRemoteNotification(false, json.toString());
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        String from = message.getFrom();
        Map data = message.getData();

        Logger.str("Received push message: " + data.get("message") + " From: " + from);
        Logger.str("Bundle: " + data);

        JSONObject json = new JSONObject();

        Set<String> keys = data.keySet();
        for (String key : keys)
        {
            try
            {
                json.put(key, JSONObject.wrap(data.get(key)));
            }
            catch(JSONException e)
            {
                Logger.err("onMessageReceived", e);
            }
        }

        // Flags this payload as delivered to the service; the native return value is not used
        // here.
        onRemoteNotification(true, json.toString());
    }

    @Override
    public void onNewToken(String token)
    {
        setFCMRegistrationID(token);
    }

    private static native boolean onRemoteNotification(boolean foreground, String message);
    static native void setFCMRegistrationID(String token);
}
