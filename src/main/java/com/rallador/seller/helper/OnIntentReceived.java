/*
 * One-method callback; data is the Intent that an activity result delivers.
 */
package com.rallador.seller.helper;

import android.content.Intent;

/**
 * Hands an activity result on to the object that asked for it.
 */
public interface OnIntentReceived {
    void onIntent(Intent data);
}
