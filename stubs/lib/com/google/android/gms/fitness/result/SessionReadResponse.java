// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the sessions
// read, and per session the data sets of the requested types recorded during it.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SessionReadResponse
{
    private final Map<Session, List<DataSet>> mSessions;

    /** Made by the SessionsClient stand-in: the sessions in order, each with its data sets. */
    public SessionReadResponse(Map<Session, List<DataSet>> sessions)
    {
        mSessions = Collections.unmodifiableMap(sessions);
    }

    public List<Session> getSessions()
    {
        return new ArrayList<>(mSessions.keySet());
    }

    public List<DataSet> getDataSet(Session session)
    {
        List<DataSet> sets = mSessions.get(session);
        if (sets == null)
        {
            throw new IllegalArgumentException("Session not in this response");
        }
        return sets;
    }
}
