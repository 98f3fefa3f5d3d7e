package com.syvovo.tpm2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts the screens the way the app joins them: Setup from the launcher, Game from Setup's Next. */
final class Screens {

    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    static ActivityController<Setup> setup() {
        ActivityController<Setup> setup = Robolectric.buildActivity(Setup.class, LAUNCHER).setup();
        idle();
        return setup;
    }

    /** Presses Next on Setup and returns the intent it started, or null. */
    static Intent next(Setup setup) {
        shadowOf(setup).clickMenuItem(R.id.ab_next);
        return shadowOf(setup).getNextStartedActivity();
    }

    static ActivityController<Game> game(Setup setup) {
        ActivityController<Game> game = Robolectric.buildActivity(Game.class, next(setup)).setup();
        idle();
        return game;
    }

    static ActivityController<Game> game() {
        return game(setup().get());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
