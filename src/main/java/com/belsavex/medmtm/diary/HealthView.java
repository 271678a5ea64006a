package com.belsavex.medmtm.diary;

import android.content.Context;

import com.belsavex.layoutengine.LayoutEngineView;

public class HealthView extends LayoutEngineView {
    public HealthView(Context context) {
        super(context, R.id.edittext);
    }
}
