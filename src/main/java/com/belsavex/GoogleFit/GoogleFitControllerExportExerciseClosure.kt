/*
 * Reports a successful export with no error to the listener stored in the controller.
 */
package com.belsavex.GoogleFit

internal object GoogleFitControllerExportExerciseClosure : Function1<Void?, Unit?> {
    override fun invoke(aVoid: Void?) {
        GoogleFitController.onExportFinished(GoogleFitController.mListenerPtr, true, null);
    }
}
