/*
 * Launches the welcome screen and waits for it to start another one, stepping the main looper's
 * clock one second at a time. Each try also sleeps 100 ms of real time, so replies from the server
 * thread can arrive. The reached screen, or the welcome screen if none was started, is then built
 * from its intent. Its visible texts are printed depth-first.
 */
package com.galsazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsazo.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): the stand-in server, serverUrl pointed at it, the launcher started with
 * MyData as its application; prints the screen it reaches.
 */
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server.baseUrl());
        Activity screen = launch(WelcomeActivity.class);
        Intent next = null;
        // At most 100 tries: about 10 s of wall clock and 100 s of app time.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            runFor(1);
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next != null) {
            // The started intent is only recorded, so the next screen is built here from the class
            // named in its component.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        System.out.println("screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private void print(View view) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in parentheses instead, so the printout still names
            // the input.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
