// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the clients of
// the Fit data of the signed-in account. The data lives on this device (FitnessStore), not on a server.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness
{
    private Fitness()
    {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account)
    {
        return new HistoryClient(context);
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account)
    {
        return new SessionsClient(context);
    }

    public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account)
    {
        return new RecordingClient(context);
    }
}
