package de.melterel.android.app;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartJobsTest extends AppTestCase {

    @Test
    public void loginGateLogsInAndOpensTheMainScreen() {
        OnBoardingActivity onboarding = launch(OnBoardingActivity.class, null);
        click(onboarding.getWindow().getDecorView(), R.id.elvivio_onboarding_skip);

        DialogFragment gate = (DialogFragment) onboarding.getSupportFragmentManager().getFragments().get(0);
        View form = gate.requireView();
        assertFalse(form.findViewById(R.id.button_login).isEnabled());
        type(form, R.id.edit_text_email, EMAIL);
        type(form, R.id.edit_text_password, PASSWORD);
        click(form, R.id.button_login);

        waitFor("the gate to close", () -> gate.getDialog() == null);
        assertTrue(ApiCalls.isLoggedIn());
        Activity main = launchStarted();
        assertTrue(main instanceof MainActivity);
        assertNotNull(main.findViewById(R.id.bottom_navigation));
    }
}
