/*
 * Test helpers that build Setup and Game with Robolectric and act on them as a user would. Each
 * action ends with idle, which runs the tasks due on the main looper, so callers see the results
 * of any posted work. seconds moves that looper's clock forward, and this is how timers advance in
 * the tests. Dialog helpers act on the latest AlertDialog shown.
 */
package com.syvovo.tpm2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts the screens the way the app joins them (Setup from the launcher, Game from Setup's Next) and works them. */
final class Screens {

    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    static ActivityController<Setup> setup() {
        // setup() runs create, start and resume; idle then runs whatever those posted.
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
        // Game starts from the intent Setup's Next produced, so its extras are exactly what Setup
        // chose.
        ActivityController<Game> game = Robolectric.buildActivity(Game.class, next(setup)).setup();
        idle();
        return game;
    }

    static ActivityController<Game> game() {
        return game(setup().get());
    }

    /** Setup with its rebuys and add-ons boxes ticked as given. */
    static Setup setup(boolean rebuys, boolean addons) {
        Setup setup = setup().get();
        ((CheckBox) setup.findViewById(R.id.checkBoxRebuys)).setChecked(rebuys);
        ((CheckBox) setup.findViewById(R.id.checkBoxAddons)).setChecked(addons);
        return setup;
    }

    static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Runs any selection callback the spinner posted, so listeners react before the caller
        // reads the screen.
        idle();
    }

    static String selected(Activity activity, int spinnerId) {
        // Reads the text of the view the spinner currently shows as selected.
        return ((TextView) ((Spinner) activity.findViewById(spinnerId)).getSelectedView()).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types text into the open custom dialog and presses OK, or Cancel when text is null. */
    static void answer(String text) {
        AlertDialog dialog = dialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        press(text == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
    }

    static void press(int button) {
        // getButton finds the positive or negative button by its DialogInterface constant.
        dialog().getButton(button).performClick();
        idle();
    }

    static void menu(Activity activity, int itemId, int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(activity).clickMenuItem(itemId);
        }
        idle();
    }

    static void back(Activity activity) {
        // Both down and up are sent because Activity handles the back key on its release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void seconds(int seconds) {
        // idleFor moves the looper clock forward by the given time and runs every task that falls
        // due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * root can be a dialog's view as well as an activity window.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
