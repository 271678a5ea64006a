package com.dalnozo.GoogleFit

internal object GoogleFitControllerExportSleepClosure : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        GoogleFitController.onExportFinished(GoogleFitController.mListenerPtr, true, null)
    }
}
