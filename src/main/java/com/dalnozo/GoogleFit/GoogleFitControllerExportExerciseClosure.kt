package com.dalnozo.GoogleFit

internal object GoogleFitControllerExportExerciseClosure : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        GoogleFitController.onExportFinished(GoogleFitController.mListenerPtr, true, null)
    }
}
