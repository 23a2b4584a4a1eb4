/*
 * Drives the seller sign-in screen. onCreate builds the form and the clickable privacy and terms
 * text. On Android 13 and later it either asks for notification permission or, if that is already
 * held, stores the Firebase messaging token in Session under "fcm_id". A tap handled by
 * onButtonClick checks connectivity and both fields, then posts the mobile number, password and
 * stored token to the API. A successful reply's first data record goes to startMainActivity, which
 * saves the login session and replaces the task with MainActivity, while failures are shown
 * through setSnackBar.
 */
package com.rallador.seller.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import com.rallador.seller.R
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.AppController
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.Utils
import com.rallador.seller.helper.VolleyCallback
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class LoginActivity : AppCompatActivity() {
    /**
     * Both are assigned in onCreate, before the permission request can be launched, and
     * onButtonClick and the permission callback read them.
     */
    lateinit var activity: Activity
    lateinit var session: Session

    // Stores the FCM token once notification permission is granted
    private val requestPermission =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                val task = FirebaseMessaging.getInstance().token
                task.addOnSuccessListener {
                    // The token is written only when it differs from the stored value, so
                    // reopening the screen with an unchanged token skips the write.
                    if (it != session.getData("fcm_id")) {
                        session.setData("fcm_id", it)
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // All of onCreate sits in one try, so an exception at any step is only printed and the
        // steps after it are skipped.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_login)
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            activity = this@LoginActivity
            session = Session(activity)
            // Below Android 13 this whole branch is skipped and no token is fetched here, so
            // "fcm_id" keeps whatever Session already holds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The answer arrives in requestPermission, and a denial stores no token.
                    requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    val task = FirebaseMessaging.getInstance().token
                    task.addOnSuccessListener {
                        if (it != session.getData("fcm_id")) {
                            session.setData("fcm_id", it)
                        }
                    }
                }
            }

            findViewById<EditText>(R.id.edtLoginMobile).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mobile, 0, 0, 0)
            findViewById<EditText>(R.id.edtLoginPassword).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.ic_show, 0)
            Utils.setHideShowPassword(findViewById<EditText>(R.id.edtLoginPassword))
            privacyPolicy()
            findViewById<TextView>(R.id.tvWelcome).text = getString(R.string.welcome) + getString(R.string.app_name)
            findViewById<TextView>(R.id.tvSignUpSeller).setOnClickListener {
                // ACTION_VIEW hands sign-up to whatever app handles the URI rather than to a
                // screen in this app.
                val signUpIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/seller/sign-up-mobile.php"))
                startActivity(signUpIntent)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The public View-parameter signature is the shape a layout onClick attribute calls, and only
     * btnLogin is handled, so any other id does nothing.
     */
    fun onButtonClick(view: View) {
        if (AppController.isConnected(activity)) {
            when (view.id) {
                R.id.btnLogin -> {
                    val mobile = findViewById<EditText>(R.id.edtLoginMobile).text.toString()
                    val password = findViewById<EditText>(R.id.edtLoginPassword).text.toString()

                    // A true result from checkValidation is treated as a failing field. Mobile is
                    // checked first, so at most one field error is set per tap.
                    if (ApiConfig.checkValidation(mobile, false, false)) {
                        findViewById<EditText>(R.id.edtLoginMobile).error = getString(R.string.enter_mobile_number)
                    } else if (ApiConfig.checkValidation(password, false, false)) {
                        findViewById<EditText>(R.id.edtLoginPassword).error = getString(R.string.password_required)
                    } else {
                        if (AppController.isConnected(activity)) {
                            val params = HashMap<String, String?>()
                            params["login"] = "1"
                            params["mobile"] = mobile
                            params["password"] = password
                            // The string concatenation always yields non-null text for the request
                            // map, whatever getData returns.
                            params["fcm_id"] = "" + session.getData("fcm_id")
                            ApiConfig.requestToVolley(object : VolleyCallback {
                                override fun onSuccess(result: Boolean, response: String?) {
                                    // Only a true result is parsed, so otherwise nothing is shown
                                    // from this callback.
                                    if (result) {
                                        try {
                                            val jsonObject = JSONObject(response.toString())
                                            // The reply must carry a boolean "error". When it is
                                            // false, element 0 of "data" is the seller record, and
                                            // when it is true, "message" is shown. A missing key
                                            // throws JSONException, which is only printed.
                                            if (!jsonObject.getBoolean("error")) {
                                                startMainActivity(jsonObject.getJSONArray("data").getJSONObject(0))
                                            } else {
                                                setSnackBar(
                                                    activity,
                                                    jsonObject.getString("message"),
                                                    getString(R.string.ok),
                                                    Color.RED
                                                )
                                            }
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }, activity, "https://shop.example/seller/api/api-v1.php", params, true)
                        }
                    }
                }

            }
        } else {
            setSnackBar(activity, getString(R.string.no_internet_message), getString(R.string.retry), Color.RED)
        }
    }

    /**
     * Each of the twelve getString calls is evaluated before createUserLoginSession runs, so one
     * missing key throws before anything is saved and the user stays on this screen.
     */
    fun startMainActivity(jsonObject: JSONObject) {
        try {
            val session = Session(activity)
            session.createUserLoginSession(
                jsonObject.getString("id"), jsonObject.getString("fcm_id"),
                jsonObject.getString("name"), jsonObject.getString("store_name"), jsonObject.getString("email"),
                jsonObject.getString("password"), jsonObject.getString("balance"), jsonObject.getString("customer_privacy"),
                jsonObject.getString("logo"), jsonObject.getString("view_order_otp"), jsonObject.getString("assign_delivery_boy"),
                jsonObject.getString("status")
            )
            invalidateOptionsMenu()
            val i = Intent(activity, MainActivity::class.java)
            // CLEAR_TASK combined with NEW_TASK empties the existing task, so Back from
            // MainActivity cannot return here, and finish() ends this instance as well.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
            finish()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The activity parameter is used only as the context for the relaunch Intent, and message must
     * be non-null or the !! throws. LENGTH_INDEFINITE keeps the bar up until its action is tapped.
     */
    fun setSnackBar(activity: Activity?, message: String?, action: String?, color: Int) {
        val view = findViewById<View>(android.R.id.content)
        val snackbar = Snackbar.make(view, message!!, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(action) {
            snackbar.dismiss()
            // The extra "from" is set to "login", and nothing in this class reads it.
            startActivity(Intent(activity, LoginActivity::class.java).putExtra("from", "login"))
            // The new login screen takes this one's place, so copies don't pile up.
            finish()
        }
        snackbar.setActionTextColor(color)
        val snackView = snackbar.view
        val textView = snackView.findViewById<TextView>(R.id.snackbar_text)
        // Raising maxLines lets longer server messages wrap onto up to five lines.
        textView.maxLines = 5
        snackbar.show()
    }

    private fun privacyPolicy() {

        findViewById<TextView>(R.id.tvPrivacy).isClickable = true
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpans, and
        // without it the spans only change colour.
        findViewById<TextView>(R.id.tvPrivacy).movementMethod = LinkMovementMethod.getInstance()
        val privacy = getString(R.string.msg_privacy_terms)
        val tc = getString(R.string.terms_conditions)
        val pp = getString(R.string.privacy_policy)
        val ss = SpannableString(privacy)

        val clickableSpan1: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginActivity, WebViewActivity::class.java)
                intent.putExtra("link", "https://shop.example/seller-play-store-privacy-policy.php")
                intent.putExtra("title", getString(R.string.privacy_policy))
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                // super runs first so the base link styling is applied, and then the colour is
                // overridden with red.
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(applicationContext, R.color.red)
                ds.isUnderlineText
            }
        }
        // Only the first occurrence of the label is linked, and the end offset is exclusive, as
        // SPAN_EXCLUSIVE_EXCLUSIVE also keeps text typed at either edge out of the span.
        ss.setSpan(clickableSpan1, privacy.indexOf(pp), privacy.indexOf(pp) + pp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val clickableSpan2: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginActivity, WebViewActivity::class.java)
                intent.putExtra("link", "https://shop.example/seller-play-store-terms-conditions.php")
                intent.putExtra("title", getString(R.string.terms_conditions))
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(applicationContext, R.color.red)
                ds.isUnderlineText
            }
        }
        // The terms span is built the same way on the same SpannableString, and the two ranges
        // must not depend on each other's order in the message.
        ss.setSpan(clickableSpan2, privacy.indexOf(tc), privacy.indexOf(tc) + tc.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The text is assigned only after both spans are set, because the TextView shows the spans
        // present in the string it is given.
        findViewById<TextView>(R.id.tvPrivacy).text = ss
    }

    /**
     * The toolbar Up arrow is handled as Back, and the superclass result is still returned to the
     * caller.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
