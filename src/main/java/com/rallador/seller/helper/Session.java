/*
 * Stores the seller's login details as strings in one private SharedPreferences file.
 * createUserLoginSession writes them all, plus the login flag, in one edit. getData reads any of
 * them back by key.
 */
package com.rallador.seller.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The seller's saved values, kept in SharedPreferences.
 */
public class Session {
    private static final String PREFER_NAME = "seller_session";
    private final SharedPreferences pref;

    public Session(Context context) {
        pref = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
    }

    public String getData(String id) {
        // A missing key gives an empty string, never null, so the seller ID reads as "" before
        // login.
        return pref.getString(id, "");
    }

    public void setData(String id, String val) {
        // apply updates memory at once and disk in the background, so a getData straight after
        // sees the new value.
        pref.edit().putString(id, val).apply();
    }

    public boolean isUserLoggedIn() {
        return pref.getBoolean(Constant.IS_USER_LOGIN, false);
    }

    public void createUserLoginSession(String id, String fcmId, String name, String storeName, String email,
                                       String password, String balance, String customerPrivacy, String logo,
                                       String viewOrderOtp, String assignDeliveryBoy, String status) {
        // One editor and one apply write everything, so a reader never sees the login flag without
        // the ID.
        pref.edit()
                .putBoolean(Constant.IS_USER_LOGIN, true)
                .putString(Constant.ID, id)
                .putString(Constant.FCM_ID, fcmId)
                .putString(Constant.NAME, name)
                .putString(Constant.STORE_NAME, storeName)
                .putString(Constant.EMAIL, email)
                .putString(Constant.PASSWORD, password)
                .putString(Constant.BALANCE, balance)
                .putString(Constant.CUSTOMER_PRIVACY, customerPrivacy)
                .putString(Constant.LOGO, logo)
                .putString(Constant.VIEW_ORDER_OTP, viewOrderOtp)
                .putString(Constant.ASSIGN_DELIVERY_BOY, assignDeliveryBoy)
                .putString(Constant.STATUS, status)
                .apply();
    }
}
