/*
 * Turns a password EditText's right-hand icon into a show/hide toggle by watching touches on the
 * field itself.
 */
package com.rallador.seller.helper;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.rallador.seller.R;

public class Utils {

    /**
     * A tap on the right-hand icon shows the password, or hides it again, and swaps the icon.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setHideShowPassword(final EditText editText) {
        editText.setOnTouchListener((view, event) -> {
            Drawable[] drawables = editText.getCompoundDrawables();
            // Index 2 is the right drawable. Only a lifting touch counts, and only when its raw x
            // is within one icon width of the field's right edge. For example, right 1000 and icon
            // width 60 accept x of 940 or more.
            if (event.getAction() == MotionEvent.ACTION_UP && drawables[2] != null
                    && event.getRawX() >= editText.getRight() - drawables[2].getBounds().width()) {
                boolean hidden = editText.getTransformationMethod() instanceof PasswordTransformationMethod;
                editText.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
                editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null,
                        ContextCompat.getDrawable(editText.getContext(), hidden ? R.drawable.ic_hide : R.drawable.ic_show), null);
                // The cursor goes to the end after the switch. Returning true consumes the touch,
                // so the field does not also handle it.
                editText.setSelection(editText.getText().length());
                return true;
            }
            return false;
        });
    }
}
