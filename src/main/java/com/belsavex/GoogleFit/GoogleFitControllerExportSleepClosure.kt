package com.belsavex.GoogleFit

import kotlin.jvm.internal.Lambda

internal object GoogleFitControllerExportSleepClosure : Lambda<Unit?>(1), Function1<Void?, Unit?> {
    override fun invoke(aVoid: Void?) {
        GoogleFitController.onExportFinished(GoogleFitController.mListenerPtr, true, null);
    }
}
