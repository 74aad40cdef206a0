/*
 * Masks password text for display. getTransformation wraps the source in a sequence that keeps the
 * same length but returns a bullet for every character, so the widget shows dots while the real
 * text is left unchanged.
 */
package com.dallator.cnArcher.utils;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

public class HiddenPassTransformationMethod implements TransformationMethod {
    private static final char DOT = '\u2022';

    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
    }

    public CharSequence getTransformation(CharSequence source, View view) {
        return new PassCharSequence(source);
    }

    private class PassCharSequence implements CharSequence {

        private final CharSequence charSequence;

        public PassCharSequence(CharSequence source) {
            charSequence = source;
        }

        /**
         * Passing the real length through keeps cursor and selection positions aligned with the
         * actual text.
         */
        public int length() {
            return charSequence.length();
        }

        public CharSequence subSequence(int start, int end) {
            return new PassCharSequence(charSequence.subSequence(start, end));
        }

        public char charAt(int index) {
            return DOT;
        }
    }
}
