/*
 * Receives push messages, speaks each message's title aloud and posts a notification that opens
 * OrderDetailActivity for the id in the message. onMessageReceived turns the payload map into JSON
 * and passes it to sendPushNotification. Any failure at either step is only logged, so the message
 * is dropped. onNewToken saves each new token in Session under FCM_ID.
 */
package com.rallador.seller.helper

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.rallador.seller.activity.OrderDetailActivity

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Reassigned for each message that gets past parsing; the init and progress callbacks read
     * this field when they run.
     */
    private lateinit var textToSpeech: TextToSpeech

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            try {
                val json: JSONObject = JSONObject(remoteMessage.data.toString())
                Log.e(TAG, json.toString())
                sendPushNotification(json)
            } catch (e: Exception) {
                Log.e(TAG, "Exception: " + e.message)
            }
        }

    }

    private fun sendPushNotification(json: JSONObject) {

        try {
            // getString throws JSONException for any missing key, which ends the method before
            // speech starts or a notification is posted.
            val mainObject: JSONObject = json.getJSONObject(Constant.DATA)

            // The value is discarded, but a payload without a type still fails here.
            mainObject.getString(Constant.TYPE)
            val title = mainObject.getString("title")
            val message = mainObject.getString(Constant.MESSAGE)
            val imageUrl = mainObject.getString(Constant.IMAGE)
            val id = mainObject.getString(Constant.ID)

            val intent = Intent(applicationContext, OrderDetailActivity::class.java)
            // Tapping the notification opens the order screen with the id stored under the ID
            // extra.
            intent.putExtra(Constant.ID, id)

            // The engine starts asynchronously, so speaking must wait for this callback.
            // QUEUE_FLUSH drops any speech still queued. The engine is shut down once the title has
            // been spoken, or when it can't speak.
            textToSpeech = TextToSpeech(applicationContext) {
                if (it != TextToSpeech.ERROR) {
                    textToSpeech.language = Locale.ENGLISH
                    textToSpeech.speak(title, TextToSpeech.QUEUE_FLUSH, null, title)
                } else {
                    textToSpeech.shutdown()
                }
            }
            textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // onDone and onError both shut the engine down, so it is released after the one
                // utterance whether or not it succeeds.
                override fun onDone(utteranceId: String?) = textToSpeech.shutdown()
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = textToSpeech.shutdown()
            })

            val mNotificationManager: MyNotificationManager = MyNotificationManager(applicationContext)

            // A JSON null read through getString comes back as the text "null", so a payload with
            // image null gets the small notification.
            if (imageUrl != null && imageUrl != "null" && imageUrl != "") {

                mNotificationManager.showBigNotification(title, message, imageUrl, intent)
            } else {
                mNotificationManager.showSmallNotification(title, message, intent)
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }
    }

    override fun onNewToken(s: String) {
        super.onNewToken(s)
        val session: Session = Session(applicationContext)
        session.setData(Constant.FCM_ID, s)
    }

    companion object {
        private const val TAG: String = "MyFirebaseMsgService"
    }
}
