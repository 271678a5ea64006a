/*
 * Reports a successful exercise export to the controller's stored listener and ignores its
 * argument.
 */
package com.dalnozo.GoogleFit

internal object GoogleFitControllerExportExerciseClosure : (Void?) -> Unit {
    override fun invoke(aVoid: Void?) {
        GoogleFitController.onExportFinished(GoogleFitController.mListenerPtr, true, null)
    }
}
