/*
 * Receives Firebase push messages, reads named fields from the message's data map, logs them and
 * passes them to native code in a single call. An optional server address is assembled from the
 * protocol, host and port entries before that call. New registration tokens are also handed
 * straight to native code.
 */
package com.belsavex.medmtm.diary;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belsavex.logger.Logger;

import java.util.Map;

public class GcmListenerService extends FirebaseMessagingService
{
    // Called when message is received.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Get data
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        // A key missing from the data map yields null, and that null is passed to native code as
        // is.
        String medicalRecord = data.get("medical_record");
        String measurementType = data.get("measurement_type");
        String msg = data.get("message");
        String occuredAt = data.get("occurred_at");
        String state = data.get("state");

        Logger.str("Received push message: " + msg + " From: " + from);
        Logger.str("Bundle: " + data);

        String connectToHost = null;
        if (data.get("protocol") != null && data.get("host") != null)
        {
            connectToHost = data.get("protocol") + data.get("host");
            if (data.get("port") != null)
                connectToHost += ":" + data.get("port");
        }

        // Pass data to native code
        onGCMMessageReceived(
                data.get("tag"),
                msg,
                connectToHost,
                data.get("observer"),
                medicalRecord,
                occuredAt,
                state);
    }

    @Override
    public void onNewToken(String token)
    {
        setGCMRegistrationID(token);
    }

    /**
     * The boolean this returns is ignored by onMessageReceived.
     */
    private static native boolean onGCMMessageReceived(String tag,
                                                       String msg,
                                                       String protocolHostPort,
                                                       String obs_id,
                                                       String medicalRecord,
                                                       String occuredAt,
                                                       String state);

    static native void setGCMRegistrationID(String registrationID);

}
