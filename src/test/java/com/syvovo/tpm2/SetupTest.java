/*
 * Robolectric tests of the Setup screen: its defaults when started from the launcher, the
 * custom-entry dialogs behind the players, buy-in and stack spinners, and the rules Next checks
 * before it passes the chosen values to Game as intent extras. Screens.next returns the started
 * intent or null, so a refusal shows up as null plus the latest toast.
 */
package com.syvovo.tpm2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.syvovo.tpm2.Screens.answer;
import static com.syvovo.tpm2.Screens.next;
import static com.syvovo.tpm2.Screens.select;
import static com.syvovo.tpm2.Screens.selected;
import static com.syvovo.tpm2.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void opensFromTheLauncherWithItsDefaults() {
        // The launcher intent, limited to the app's package, must resolve to Setup.
        assertEquals(Setup.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Screens.LAUNCHER).setPackage("com.syvovo.tpm2"), 0).activityInfo.name);
        Setup setup = Screens.setup().get();
        // Defaults: 9 players, a 1.00 buy-in, 1500 chips, 12-minute levels shown as 00:12 and the
        // euro sign.
        assertEquals("9", selected(setup, R.id.spinnerPlayers));
        assertEquals("1.00", selected(setup, R.id.spinnerBuyIn));
        assertEquals("1500", selected(setup, R.id.sp_stack));
        assertEquals("00:12", text(setup, R.id.tv_time));
        assertEquals("€", text(setup, R.id.tvCurrency));
    }

    /** Each refused entry (null: Cancel) in the custom dialog brings back the item shown before. */
    private static void refuse(Setup setup, int spinnerId, int custom, String shown, String... entries) {
        // Each entry selects the custom item again, so every refusal is checked from the same item
        // shown.
        for (String entry : entries) {
            select(setup, spinnerId, custom);
            answer(entry);
            assertEquals(shown, selected(setup, spinnerId));
        }
    }

    private static void enter(Setup setup, int spinnerId, int custom, String entry) {
        select(setup, spinnerId, custom);
        answer(entry);
    }

    @Test
    public void customPlayerCountTakesTwoOrMoreElseBringsBackThePrevious() {
        Setup setup = Screens.setup().get();
        // 1, an empty entry and Cancel all leave 9; once 12 is taken, 0 and Cancel bring back 12,
        // not 9.
        refuse(setup, R.id.spinnerPlayers, 4, "9", "1", "", null);
        assertEquals(9, next(setup).getIntExtra("entrants", 0));
        enter(setup, R.id.spinnerPlayers, 4, "12");
        refuse(setup, R.id.spinnerPlayers, 4, "12", "0", null);
        assertEquals(12, next(setup).getIntExtra("entrants", 0));
    }

    @Test
    public void customBuyInIsRoundedToCentsAndZeroOrCancelBringsBackThePrevious() {
        Setup setup = Screens.setup().get();
        refuse(setup, R.id.spinnerBuyIn, 4, "1.00", "0", "", null);
        // 3.456 is kept as 3.46, both in the spinner and in the buyin extra.
        enter(setup, R.id.spinnerBuyIn, 4, "3.456");
        refuse(setup, R.id.spinnerBuyIn, 4, "3.46", "0");
        assertEquals(3.46, next(setup).getDoubleExtra("buyin", 0), 0);
    }

    @Test
    public void customStackTakesAPositiveNumberElseBringsBackThePrevious() {
        Setup setup = Screens.setup().get();
        // 0, empty and Cancel keep 1500; 2500 is taken and passed on as the stack extra.
        refuse(setup, R.id.sp_stack, 5, "1500", "0", "", null);
        assertEquals(1500, next(setup).getIntExtra("stack", 0));
        enter(setup, R.id.sp_stack, 5, "2500");
        assertEquals(2500, next(setup).getIntExtra("stack", 0));
    }

    @Test
    public void sitAndGoStructuresForceTheirPlayerCounts() {
        Setup setup = Screens.setup().get();
        // Structure 6 forces 6 players and structure 7 forces 10, and the forced count is what
        // Next sends.
        select(setup, R.id.spinnerStructure, 6);
        assertEquals("6", selected(setup, R.id.spinnerPlayers));
        select(setup, R.id.spinnerStructure, 7);
        assertEquals("10", selected(setup, R.id.spinnerPlayers));
        Bundle extras = next(setup).getExtras();
        assertEquals(7, extras.getInt("structure"));
        assertEquals(10, extras.getInt("entrants"));
    }

    @Test
    public void nextHandsTheChosenSetupToGame() {
        // Rebuys are ticked and add-ons are not. Blind-time progress 18 shows 00:20 and sends
        // blindtime 20, while the untouched structure, buy-in and stack go out as 2, 1.0 and 1500.
        Setup setup = Screens.setup(true, false);
        select(setup, R.id.sp_blinds, 3);
        ((SeekBar) setup.findViewById(R.id.sb_blindtime)).setProgress(18);
        assertEquals("00:20", text(setup, R.id.tv_time));
        Intent intent = next(setup);
        assertEquals(Game.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals(3, extras.getInt("blindindex"));
        assertEquals(20, extras.getInt("blindtime"));
        assertEquals(2, extras.getInt("structure"));
        assertEquals(1.0, extras.getDouble("buyin"), 0);
        assertEquals(1500, extras.getInt("stack"));
        assertTrue(extras.getBoolean("rebuys"));
        assertFalse(extras.getBoolean("addons"));
    }

    /** structure, players position, rebuys ticked, expected toast. */
    private static final Object[][] REFUSALS = {
            {1, 0, false, R.string.min4pl}, {2, 1, false, R.string.min7pl}, {3, 2, false, R.string.min10pl},
            {4, 3, false, R.string.min18pl}, {5, 0, false, R.string.min4pl}, {6, 2, false, R.string.must6pl},
            {7, 2, false, R.string.must10pl}, {6, 1, true, R.string.rebuyaddonerror}, {7, 3, true, R.string.rebuyaddonerror}};

    @Test
    public void nextRefusesWithAToastWhenARuleFails() {
        // Each row starts a fresh Setup, so earlier selections cannot carry over; the last two
        // rows tick rebuys on the forced-count structures and expect rebuyaddonerror.
        for (Object[] refusal : REFUSALS) {
            Setup setup = Screens.setup().get();
            select(setup, R.id.spinnerStructure, (Integer) refusal[0]);
            select(setup, R.id.spinnerPlayers, (Integer) refusal[1]);
            ((CheckBox) setup.findViewById(R.id.checkBoxRebuys)).setChecked((Boolean) refusal[2]);
            assertNull(next(setup));
            assertEquals(setup.getString((Integer) refusal[3]), ShadowToast.getTextOfLatestToast());
            // Runs what the refusal posted before the spinner is read.
            Screens.idle();
            // For structure 4, the refusal must also put the players spinner back to 9.
            if (refusal[0].equals(4)) {
                assertEquals("9", selected(setup, R.id.spinnerPlayers));
            }
        }
    }

    @Test
    public void backAsksAndOnlyYesCloses() {
        Setup setup = Screens.setup().get();
        // A back press opens the confirmation dialog: No keeps Setup running, and Yes finishes it.
        Screens.back(setup);
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(setup.isFinishing());
        Screens.back(setup);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(setup.isFinishing());
    }
}
