package com.galsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galsazo.activity.LoginActivity;

import org.junit.Test;

/** Start, account and session jobs (J1–J7, J32, J33, J40, J41). */
public class AccountJobsTest extends AppHarness {

    @Test
    public void logInAndChooseVehicle() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.user_name_et, "13800000001");
        type(login, R.id.pass_word_et, "654321");
        click(login, R.id.login_button);
        waitUntil(() -> toast() != null);
        assertTrue(toast(), toast().length() > 0);

        assertNull(shadowOf(app).peekNextStartedActivity());

        loginWithVehicle(0);
        assertEquals("860000000000001", app.getString("deviceNo"));
        assertTrue(app.getBoolean("autoLogin"));
    }
}
