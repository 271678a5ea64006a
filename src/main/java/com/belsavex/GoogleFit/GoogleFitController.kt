package com.belsavex.GoogleFit

import android.content.Intent

class GoogleFitController {

    companion object {
        @JvmStatic
        var mListenerPtr: Long = 0

        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        }
    }
}
