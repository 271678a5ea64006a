// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: a session to
// insert, with the data sets recorded during it.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SessionInsertRequest
{
    private final Session mSession;
    private final List<DataSet> mDataSets;

    private SessionInsertRequest(Builder builder)
    {
        mSession = builder.mSession;
        mDataSets = Collections.unmodifiableList(builder.mDataSets);
    }

    public Session getSession()
    {
        return mSession;
    }

    public List<DataSet> getDataSets()
    {
        return mDataSets;
    }

    public static final class Builder
    {
        private Session mSession;
        private final List<DataSet> mDataSets = new ArrayList<>();

        public Builder setSession(Session session)
        {
            mSession = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet)
        {
            mDataSets.add(dataSet);
            return this;
        }

        public SessionInsertRequest build()
        {
            if (mSession == null)
            {
                throw new IllegalStateException("Must set a session");
            }
            return new SessionInsertRequest(this);
        }
    }
}
