/*
 * Reports a successful export with no error to the controller's stored listener.
 */
package com.belsavex.GoogleFit

internal object GoogleFitControllerExportSleepClosure : Function1<Void?, Unit?> {
    override fun invoke(aVoid: Void?) {
        GoogleFitController.onExportFinished(GoogleFitController.mListenerPtr, true, null);
    }
}
