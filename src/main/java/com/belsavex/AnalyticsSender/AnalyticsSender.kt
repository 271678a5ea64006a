/*
 * Turns an app event name plus a JSON object of parameters into one Firebase Analytics event. The
 * event name goes through a fixed mapping to Firebase standard event names. Each JSON key is
 * copied into a ParametersBuilder bundle. Numbers keep their numeric type, and the dialog_name key
 * is renamed to the Firebase screen name parameter.
 */
package com.belsavex.AnalyticsSender

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.belsavex.logger.Logger
import org.json.JSONException
import org.json.JSONObject

public class AnalyticsSender {
    companion object {

        /**
         * These four incoming names are the only ones rewritten to Firebase standard events; any
         * other type string is logged under its own name unchanged.
         */
        private const val LOGIN_EVENT: String = "login"
        private const val REGISTRATION_EVENT: String = "registered"
        private const val APP_OPEN_EVENT: String = "moved_foreground"
        private const val SCREEN_VIEW_EVENT: String = "dialog_opened"
        private const val DIALOG_NAME_PARAM: String = "dialog_name"

        @JvmStatic
        @Throws(JSONException::class)
        fun sendEvent(type:String, data:String) {
            Logger.str("AnalyticsSender::sendEvent(" + type + ", " + data + ")")
            // Malformed data throws JSONException out to the caller before anything is sent, as
            // the @Throws annotation declares.
            val dataJson = JSONObject(data)
            var eventType = type
            if (type == LOGIN_EVENT) {
                eventType = FirebaseAnalytics.Event.LOGIN
            }
            else if (type == REGISTRATION_EVENT) {
                eventType = FirebaseAnalytics.Event.SIGN_UP
            }
            else if (type == APP_OPEN_EVENT) {
                eventType = FirebaseAnalytics.Event.APP_OPEN
            }
            else if (type == SCREEN_VIEW_EVENT) {
                eventType = FirebaseAnalytics.Event.SCREEN_VIEW
            }
            val analytics = Firebase.analytics
            val parametersBuilder = ParametersBuilder()
            //перебираем параметры события из JSON
            for(name in dataJson.keys()) {
                //параметр dialog_name передаётся в firebase как screen_name
                if (name == DIALOG_NAME_PARAM) {
                    parametersBuilder.param(FirebaseAnalytics.Param.SCREEN_NAME, dataJson[name].toString())
                    continue
                }
                val value = dataJson[name]
                // JSONObject holds parsed numbers as Integer, Long or Double, so data
                // {"level":3,"score":2.5} yields level as the long 3 and score as the double 2.5;
                // booleans, strings and nested objects fall to the string branch.
                if (value is Double || (value is Float)) {
                    parametersBuilder.param(name, dataJson.getDouble(name))
                }
                else if (value is Long || (value is Int)) {
                    parametersBuilder.param(name, dataJson.getLong(name))
                }
                else {
                    parametersBuilder.param(name, value.toString())
                }
            }
            analytics.logEvent(eventType, parametersBuilder.bundle)
        }
    }
}
