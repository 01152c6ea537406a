/*
 * Checks that ValidatableEditText runs its validator on each setText and passes the results to the
 * listener in order. When the input is invalid the result's message becomes the field error; when
 * it is valid the error is cleared. The validator here accepts input of three or more characters.
 */
package de.elvivio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidatableEditTextTest {

    @Test
    public void everyTextChangeIsValidatedAndReported() {
        ValidatableEditText edit = new ValidatableEditText(RuntimeEnvironment.getApplication());
        List<ValidatableEditText.InputValidationResult> results = new ArrayList<>();
        // The fourth argument, "zu kurz", is the message the field shows when the input is
        // invalid, as the later assertion confirms.
        edit.setInputValidator((input, event) -> new ValidatableEditText.InputValidationResult(input.length() >= 3, input, event, "zu kurz"));
        edit.setValidationListener(results::add);
        // Setting the validator and the listener validates nothing by itself.
        assertTrue(results.isEmpty());

        edit.setText("ab");
        assertFalse(results.get(0).isValid());
        assertEquals("zu kurz", edit.getError().toString());

        edit.setText("abc");
        // Index 1 holding the "abc" result shows that the first change produced exactly one
        // result.
        assertTrue(results.get(1).isValid());
        assertEquals("abc", results.get(1).getInput());
        assertNull(edit.getError());
    }
}
