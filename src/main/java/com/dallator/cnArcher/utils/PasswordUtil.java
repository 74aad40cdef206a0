package com.dallator.cnArcher.utils;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Masks a password field and lets the eye drawable at its end show or hide the text.
 */
public class PasswordUtil {

    /**
     * Masks the field; a tap on its end drawable (if it has one) toggles plain and masked text.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setUp(final EditText editText) {
        doVisible(editText, false);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable end = getEndDrawable(editText);
                if (end == null || event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                boolean rtl = editText.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                boolean onDrawable = rtl ? event.getX() <= editText.getTotalPaddingLeft()
                        : event.getX() >= editText.getWidth() - editText.getTotalPaddingRight();
                if (!onDrawable) {
                    return false;
                }
                doVisible(editText, editText.getTransformationMethod() instanceof HiddenPassTransformationMethod);
                return true;
            }
        });
    }

    /**
     * Shows the text plainly when visible is true, else masks it; the cursor stays at the end.
     */
    public static void doVisible(EditText editText, boolean visible) {
        editText.setTransformationMethod(visible ? null : new HiddenPassTransformationMethod());
        editText.setSelection(editText.getText().length());
    }

    private static Drawable getEndDrawable(EditText editText) {
        Drawable end = editText.getCompoundDrawablesRelative()[2];
        return end != null ? end : editText.getCompoundDrawables()[2];
    }
}
