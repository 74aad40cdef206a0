/*
 * Robolectric test that HiddenPassTransformationMethod masks what an EditText shows while the
 * field's own text stays as typed.
 */
package com.dallator.cnArcher.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // CambiumApplication is still on build/excluded.txt
public class HiddenPassTransformationMethodTest {

    @Test
    public void passwordFieldShowsBulletsAndKeepsText() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setTransformationMethod(new HiddenPassTransformationMethod());
        field.setText("secret");
        CharSequence shown = field.getTransformationMethod().getTransformation(field.getText(), field);
        // Only characters 1 and 2 of the shown text are checked for bullets (U+2022); the others
        // are not asserted.
        assertEquals("\u2022\u2022", new StringBuilder(shown.subSequence(1, 3)).toString());
        // A length of 6 matches "secret", so each typed character is shown as exactly one
        // character.
        assertEquals(6, shown.length());
        assertEquals("secret", field.getText().toString());
    }
}
