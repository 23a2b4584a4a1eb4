/*
 * Shared helpers for the seller screens. requestToVolley sends a Volley POST with a freshly signed
 * JWT in the authorization header and the access key among the form fields. Volley delivers the
 * answer to VolleyCallback on the main thread. The other methods are stateless text and view
 * helpers.
 */
package com.rallador.seller.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.rallador.seller.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Talks to the seller API and holds the small helpers the screens share.
 */
public class ApiConfig {

    /**
     * POSTs params (plus the access key) to url with a signed token, and hands the answer to
     * callback: result false and an empty response when the request fails.
     */
    public static void requestToVolley(final VolleyCallback callback, final Activity activity, String url,
                                       final Map<String, String> params, final boolean isProgress) {
        // The blocking dialog appears only when isProgress is true. Both outcomes dismiss it
        // before the callback runs.
        final ProgressDialog progressDialog = isProgress ? ProgressDialog.show(activity, null, activity.getString(R.string.please_wait)) : null;
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            if (progressDialog != null) progressDialog.dismiss();
            callback.onSuccess(true, response);
        }, error -> {
            if (progressDialog != null) progressDialog.dismiss();
            // Every network or HTTP error becomes result false with an empty text, and the error
            // details are not passed on.
            callback.onSuccess(false, "");
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // A new token, issued at the current time, is made whenever Volley asks for
                // headers.
                headers.put(Constant.AUTHORIZATION, "Bearer " + createJWT("seller", "seller authentication"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // The key is written into the caller's own map, so after sending, that map holds
                // it too.
                params.put(Constant.AccessKey, Constant.AccessKeyVal);
                return params;
            }
        };
        AppController.getInstance().getRequestQueue().add(request);
    }

    /**
     * Signs issuer, subject and issue time with HMAC-SHA256 over Constant.JWT_KEY. No expiry claim
     * is set.
     */
    public static String createJWT(String issuer, String subject) {
        return JWT.create()
                .withIssuer(issuer)
                .withSubject(subject)
                .withIssuedAt(new Date())
                .sign(Algorithm.HMAC256(Constant.JWT_KEY));
    }

    /**
     * True when the text is empty, or is not a valid mail address or mobile number where one is
     * asked for.
     */
    public static boolean checkValidation(String item, boolean isMailValidation, boolean isMobileValidation) {
        String text = item.trim();
        if (text.isEmpty()) {
            return true;
        } else if (isMailValidation) {
            return !Patterns.EMAIL_ADDRESS.matcher(text).matches();
        } else if (isMobileValidation) {
            return !Patterns.PHONE.matcher(text).matches();
        }
        return false;
    }

    /**
     * Upper-cases the first character and each one after whitespace, leaving the rest as typed:
     * "hELLO wORLD" becomes "HELLO WORLD".
     */
    public static String toTitleCase(String text) {
        StringBuilder builder = new StringBuilder();
        boolean nextUpper = true;
        for (char c : text.toCharArray()) {
            builder.append(nextUpper ? Character.toUpperCase(c) : c);
            nextUpper = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    public static String stringFormat(String number) {
        // Locale.US keeps a dot as the decimal separator, so "12.5" gives "12.50". Text that is
        // not a number throws NumberFormatException.
        return String.format(Locale.US, "%.2f", Double.parseDouble(number));
    }

    public static void showProgress(Activity activity, ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
    }

    public static void hideProgress(Activity activity, ProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
    }

    public static void openUnderMaintenanceDialog(final Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_under_maintenance, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
        // The dialog cannot be cancelled, so this text is the only way out. It finishes this
        // activity and those below it with the same affinity.
        view.findViewById(R.id.tvCloseApp).setOnClickListener(v -> activity.finishAffinity());
        dialog.show();
    }
}
