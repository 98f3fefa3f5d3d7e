/*
 * Robolectric tests that drive the Game screen the way a user reaches it: Screens builds Setup
 * from the launcher intent, presses Next and starts Game with the intent Setup produced. Every
 * expected number therefore rests on Setup's defaults of 9 entrants, a 1.00 buy-in, 1500 chips and
 * 12-minute levels. Time passes only through Screens.seconds, which moves the main looper's clock,
 * so countdown checks allow one second of slack for the first tick. Sound checks record each media
 * player the app creates. Money is compared with strings formatted for the fr-FR locale, which is
 * what the default euro setting is expected to show.
 */
package com.syvovo.tpm2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.syvovo.tpm2.Screens.menu;
import static com.syvovo.tpm2.Screens.seconds;
import static com.syvovo.tpm2.Screens.select;
import static com.syvovo.tpm2.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Formats an amount the way the default euro pool is expected to read, e.g. euros(9) for 9
     * entrants at 1.00; the fr-FR formatter uses a decimal comma and puts the symbol after the
     * number.
     */
    private static String euros(double amount) {
        return NumberFormat.getCurrencyInstance(new Locale("fr", "FR")).format(amount);
    }

    /** Seconds left on the clock. The first tick of a started timer may already show one second less. */
    private static int left(Game game) {
        // The clock reads "mm:ss", so "07:00" gives 7 * 60 + 0 = 420 seconds.
        String[] time = text(game, R.id.tvtime).split(":");
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    /**
     * Compares constant states rather than drawable objects, because two loads of the same
     * resource are separate objects that share one constant state.
     */
    private static boolean showsIcon(Game game, int drawableId) {
        return ((ActionMenuItemView) game.findViewById(R.id.playbtn)).getItemData().getIcon().getConstantState()
                .equals(game.getResources().getDrawable(drawableId).getConstantState());
    }

    @Test
    public void opensFromSetupsNextAtLevelOne() {
        // Defaults give 9 × 1500 = 13500 chips in play, an average stack of 1500 and a pool of 9 ×
        // 1.00. Level 1 of the default blinds is 5/10 with no ante. Rebuys are off, so their count
        // reads N/A and their button is disabled.
        Game game = Screens.game().get();
        assertEquals("1", text(game, R.id.tvlevelnumber));
        assertEquals("5/10", text(game, R.id.tv_blinds));
        assertEquals("-", text(game, R.id.tv_ante));
        assertEquals("10/20 a -", text(game, R.id.tv_nextlvl));
        assertEquals("12:00", text(game, R.id.tvtime));
        assertEquals("9/9", text(game, R.id.tv_players));
        assertEquals("13500", text(game, R.id.tv_totalchips));
        assertEquals("1500", text(game, R.id.tv_averagestack));
        assertEquals(euros(9), text(game, R.id.tv_prizepool));
        assertEquals("N/A", text(game, R.id.tv_rebuys));
        assertFalse(game.findViewById(R.id.btn_rebuys).isEnabled());
    }

    @Test
    public void playAndPauseRunAndStopTheCountdown() {
        Game game = Screens.game().get();
        // One press on the play item starts the countdown, so after five seconds the clock should
        // read 715, give or take the first tick.
        menu(game, R.id.playbtn, 1);
        seconds(5);
        int stoppedAt = left(game);
        assertEquals(715, stoppedAt, 1);
        // The seek bar counts elapsed seconds, so its progress plus the time left always makes the
        // 720-second level.
        assertEquals(720 - stoppedAt, ((SeekBar) game.findViewById(R.id.seekBar1)).getProgress());
        assertTrue(showsIcon(game, R.drawable.ic_action_pause));
        // A second press pauses: three more seconds must leave the clock exactly where it stopped,
        // and the icon turns back to play.
        menu(game, R.id.playbtn, 1);
        seconds(3);
        assertEquals(stoppedAt, left(game));
        assertTrue(showsIcon(game, R.drawable.ic_action_play));
        menu(game, R.id.playbtn, 1);
        seconds(3);
        assertEquals(stoppedAt - 3, left(game), 1);
    }

    @Test
    public void draggingTheStoppedBarSetsTheTimeLeft() {
        // With the clock stopped, progress 300 of 720 leaves 420 seconds, shown as 07:00, and play
        // then counts down from there.
        Game game = Screens.game().get();
        ((SeekBar) game.findViewById(R.id.seekBar1)).setProgress(300);
        assertEquals("07:00", text(game, R.id.tvtime));
        menu(game, R.id.playbtn, 1);
        seconds(3);
        assertEquals(417, left(game), 1);
    }

    /** For each blindId: level 2's blinds, ante (null: hidden) and next level. */
    private static final String[][] LEVEL_TWO = {
            {"10/20", "-", "15/30 a-"}, {"15/30", "-", "25/50 a-"}, {"10/20", null, "15/30"}, {"15/30", null, "25/50"}};

    @Test
    public void levelsMoveUpAndDownInEachBlindStructure() {
        // Each pass builds a fresh Setup so that only the blind structure differs; rows of
        // LEVEL_TWO with a null ante are the structures whose ante field and ante title are
        // hidden.
        for (int blindId = 0; blindId < 4; blindId++) {
            Setup setup = Screens.setup().get();
            select(setup, R.id.sp_blinds, blindId);
            Game game = Screens.game(setup).get();
            menu(game, R.id.nxtlevel, 1);
            assertEquals("2", text(game, R.id.tvlevelnumber));
            assertEquals(LEVEL_TWO[blindId][0], text(game, R.id.tv_blinds));
            if (LEVEL_TWO[blindId][1] == null) {
                assertEquals(View.GONE, game.findViewById(R.id.tv_ante).getVisibility());
                assertEquals(View.GONE, game.findViewById(R.id.tv_anteTitle).getVisibility());
            } else {
                assertEquals(LEVEL_TWO[blindId][1], text(game, R.id.tv_ante));
            }
            assertEquals(LEVEL_TWO[blindId][2], text(game, R.id.tv_nextlvl));
            menu(game, R.id.prevlevel, 1);
            assertEquals("1", text(game, R.id.tvlevelnumber));
            // Back on level 1, the next-level field starts with level 2's blinds, ahead of any " a
            // ..." ante part.
            assertEquals(LEVEL_TWO[blindId][0], text(game, R.id.tv_nextlvl).split(" ")[0]);
        }
    }

    @Test
    public void firstAndLastLevelsShowToastsAndRestartResetsTheClock() {
        Game game = Screens.game().get();
        // Going below level 1 is refused with a toast and the level stays at 1; forty presses up
        // stop at level 34, the last, whose next-level field reads "-".
        menu(game, R.id.prevlevel, 1);
        assertEquals(game.getString(R.string.firstblindlevel), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(game, R.id.tvlevelnumber));
        menu(game, R.id.nxtlevel, 40);
        assertEquals(game.getString(R.string.lastblindlevel), ShadowToast.getTextOfLatestToast());
        assertEquals("34", text(game, R.id.tvlevelnumber));
        assertEquals("50K/100K", text(game, R.id.tv_blinds));
        assertEquals("10K", text(game, R.id.tv_ante));
        assertEquals("-", text(game, R.id.tv_nextlvl));
        // The clock is running at this point, since five idle seconds take it to about 715;
        // restart puts it back to 720 and leaves the level at 34.
        seconds(5);
        assertEquals(715, left(game), 1);
        menu(game, R.id.rstlevel, 1);
        assertEquals(720, left(game), 1);
        assertEquals("34", text(game, R.id.tvlevelnumber));
    }

    /**
     * The system audio service; the tests set the music stream to 5 and read it back to see
     * whether the app raised it and then restored it.
     */
    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private static int volume() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void countdownPlaysItsClipsAndMovesUpALevelAtZero() {
        // With sound off, no clip starts and the volume stays at 5. With sound on, the minute
        // alert, the beeps and the level-up clip start on the way to level 2, listed in that
        // order.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertEquals("[]", clipsStartedUntilLevelTwo(false));
        assertEquals(5, volume());
        assertEquals("[" + R.raw.minutealert + ", " + R.raw.beeps + ", " + R.raw.levelup + "]", clipsStartedUntilLevelTwo(true));
    }

    @Test
    public void aLevelChangedByHandInTheLastSecondsRestoresTheVolumeAndRearmsTheMinuteAlert() {
        // Recording starts before Game is built, so the first minute-alert player is caught too.
        List<ShadowMediaPlayer> players = recordPlayers();
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Game game = Screens.game().get();
        ((SeekBar) game.findViewById(R.id.seekBar1)).setProgress(12 * 60 - 62);
        menu(game, R.id.playbtn, 1);
        seconds(58);
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume());
        // Moving up a level by hand during those last seconds must bring the volume back to 5.
        menu(game, R.id.nxtlevel, 1);
        assertEquals(5, volume());
        // Pause, set 62 seconds left again and play: crossing the one-minute mark a second time
        // must create a second minute-alert player, so the alert is armed again after the manual
        // level change.
        menu(game, R.id.playbtn, 1);
        ((SeekBar) game.findViewById(R.id.seekBar1)).setProgress(12 * 60 - 62);
        menu(game, R.id.playbtn, 1);
        seconds(5);
        int alerts = 0;
        for (ShadowMediaPlayer player : players) {
            if (player.getSourceResId() == R.raw.minutealert) {
                alerts++;
            }
        }
        assertEquals(2, alerts);
    }

    /** Every player the app creates from now on, each clip lasting ten minutes. */
    private static List<ShadowMediaPlayer> recordPlayers() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 600000 ms length and no preparation delay, so clips are still in
        // STARTED when the test inspects them instead of having completed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Each MediaPlayer the app constructs adds its shadow to this list, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /**
     * Runs the clock from 62 seconds to zero and returns, as a list string such as "[]", the
     * distinct resource ids of players still started, in the order the players were created.
     */
    private static String clipsStartedUntilLevelTwo(boolean sound) {
        List<ShadowMediaPlayer> players = recordPlayers();
        Setup setup = Screens.setup().get();
        // The sound preference is written to the default SharedPreferences before Game is built.
        PreferenceManager.getDefaultSharedPreferences(setup).edit().putBoolean("soundpref", sound).commit();
        Game game = Screens.game(setup).get();
        ((SeekBar) game.findViewById(R.id.seekBar1)).setProgress(12 * 60 - 62);
        menu(game, R.id.playbtn, 1);
        seconds(62);
        // Reaching zero moves the game to level 2 and refills the clock to 720.
        assertEquals("2", text(game, R.id.tvlevelnumber));
        assertEquals(720, left(game), 1);
        List<Integer> started = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Duplicate ids are skipped, so a clip started by several players appears only once.
            if (player.getState() == ShadowMediaPlayer.State.STARTED && !started.contains(player.getSourceResId())) {
                started.add(player.getSourceResId());
            }
        }
        return started.toString();
    }

    @Test
    public void playersLeftStayBetweenOneAndEntrantsAndLatePlayersAddToThePool() {
        Game game = Screens.game().get();
        // One player out leaves 13500 / 8 = 1687.5, shown truncated as 1687.
        menu(game, R.id.remplayer, 1);
        assertEquals("8/9", text(game, R.id.tv_players));
        assertEquals("1687", text(game, R.id.tv_averagestack));
        // Ten more removals stop at 1 player, who holds all 13500 chips; ten restores stop at the
        // 9 entrants.
        menu(game, R.id.remplayer, 10);
        assertEquals("1/9", text(game, R.id.tv_players));
        assertEquals("13500", text(game, R.id.tv_averagestack));
        menu(game, R.id.restplayer, 10);
        assertEquals("9/9", text(game, R.id.tv_players));
        assertEquals("1500", text(game, R.id.tv_averagestack));
        // Confirming a late player raises both the count and the entrants to 10. It also adds 1500
        // chips, for 15000, and 1.00 to the pool, for 10.
        menu(game, R.id.addnewpl, 1);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10/10", text(game, R.id.tv_players));
        assertEquals("15000", text(game, R.id.tv_totalchips));
        assertEquals(euros(10), text(game, R.id.tv_prizepool));
    }

    /**
     * Clicks a button inside a dialog's custom view the given number of times.
     */
    private static void click(View dialogView, int id, int times) {
        for (int i = 0; i < times; i++) {
            dialogView.findViewById(id).performClick();
        }
    }

    @Test
    public void rebuysBeforeLevelFiveAndAddOnsAtLevelFive() {
        // Setup has both rebuys and add-ons ticked, so the add-on count starts at 0 instead of
        // N/A.
        Game game = Screens.game(Screens.setup(true, true)).get();
        assertEquals("0", text(game, R.id.tv_addons));
        game.findViewById(R.id.btn_rebuys).performClick();
        View dialog = shadowOf(Screens.dialog()).getView();
        // Three rebuys added and one taken back leave 2; an add-on before level 5 is refused with
        // the addonstext toast.
        click(dialog, R.id.rebuy_add_btn, 3);
        click(dialog, R.id.rebuy_rem_btn, 1);
        click(dialog, R.id.addon_add, 1);
        assertEquals(game.getString(R.string.addonstext), ShadowToast.getTextOfLatestToast());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Two rebuys add 2 × 1500 chips, for 16500, an average of 16500 / 9 = 1833 and 2 × 1.00
        // for a pool of 11.
        assertEquals("2", text(game, R.id.tv_rebuys));
        assertEquals("0", text(game, R.id.tv_addons));
        assertEquals("16500", text(game, R.id.tv_totalchips));
        assertEquals("1833", text(game, R.id.tv_averagestack));
        assertEquals(euros(11), text(game, R.id.tv_prizepool));

        // Four level-ups reach level 5. There a rebuy is refused with rebuylevelended but one
        // add-on is taken, which raises the pool to 12 while rebuys stay at 2.
        menu(game, R.id.nxtlevel, 4);
        game.findViewById(R.id.btn_rebuys).performClick();
        dialog = shadowOf(Screens.dialog()).getView();
        click(dialog, R.id.rebuy_add_btn, 1);
        assertEquals(game.getString(R.string.rebuylevelended), ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.addon_add, 1);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", text(game, R.id.tv_rebuys));
        assertEquals("1", text(game, R.id.tv_addons));
        assertEquals(euros(12), text(game, R.id.tv_prizepool));
    }

    /**
     * Sets a 5.00 buy-in, the prize structure and the players position, answering the custom-count
     * dialog when customPlayers is given. It then opens Game's money dialog and returns the
     * non-empty texts of the five place fields, first place first.
     */
    private static String[] prizes(int structure, int playersPosition, String customPlayers) {
        Setup setup = Screens.setup().get();
        select(setup, R.id.spinnerBuyIn, 3);
        select(setup, R.id.spinnerStructure, structure);
        select(setup, R.id.spinnerPlayers, playersPosition);
        if (customPlayers != null) {
            Screens.answer(customPlayers);
        }
        Game game = Screens.game(setup).get();
        game.findViewById(R.id.btn_money).performClick();
        View dialog = shadowOf(Screens.dialog()).getView();
        int[] ids = {R.id.tv_p1, R.id.tv_p2, R.id.tv_p3, R.id.tv_p4, R.id.tv_p5};
        List<String> shown = new ArrayList<>();
        for (int id : ids) {
            String prize = text(dialog, id);
            if (!prize.isEmpty()) {
                shown.add(prize);
            }
        }
        return shown.toArray(new String[0]);
    }

    /**
     * Formats each amount with euros, so the array compares directly with what prizes returns.
     */
    private static String[] inEuros(double... amounts) {
        String[] texts = new String[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            texts[i] = euros(amounts[i]);
        }
        return texts;
    }

    @Test
    public void prizesSplitThePoolByStructureWithTheRoundingOnFirstPlace() {
        // 20 players at 5.00 make a pool of 100; the sit-and-gos have 6 and 10 players.
        assertArrayEquals(inEuros(100.0), prizes(0, 4, "20"));
        assertArrayEquals(inEuros(60, 40), prizes(1, 4, "20"));
        assertArrayEquals(inEuros(50, 30, 20), prizes(2, 4, "20"));
        assertArrayEquals(inEuros(40, 30, 20, 10), prizes(3, 4, "20"));
        // Five places on a pool of 100 are rounded to cents with the remainder put on first place:
        // 37.04 + 26.67 + 17.78 + 10.37 + 8.14 adds to exactly 100.00.
        assertArrayEquals(inEuros(37.04, 26.67, 17.78, 10.37, 8.14), prizes(4, 4, "20"));
        assertArrayEquals(inEuros(50, 50), prizes(5, 4, "20"));
        // 6 players × 5.00 = 30, split into three prizes of 10; 10 × 5.00 = 50, split into five.
        assertArrayEquals(inEuros(10, 10, 10), prizes(6, 1, null));
        assertArrayEquals(inEuros(10, 10, 10, 10, 10), prizes(7, 3, null));
    }

    @Test
    public void prizesUseTheLocaleCurrencyForIdsOneToFourAndPlainNumbersPastFour() {
        // The currency is stored before prizes builds its own Setup, since every screen shares the
        // default SharedPreferences.
        Setup setup = Screens.setup().get();
        PreferenceManager.getDefaultSharedPreferences(setup).edit().putString("currencykey", "2").commit();
        // A pool of 45 split 60/40 gives 27 and 18. Key "2" puts the pound sign in front, while
        // key "5" gives a plain number followed by CHF.
        assertArrayEquals(new String[] {"£27.00", "£18.00"}, prizes(1, 2, null));
        PreferenceManager.getDefaultSharedPreferences(setup).edit().putString("currencykey", "5").commit();
        assertArrayEquals(new String[] {"27.00 CHF", "18.00 CHF"}, prizes(1, 2, null));
        // The pool of a default Game, 9 × 1.00, uses the same CHF format.
        assertEquals("9.00 CHF", text(Screens.game().get(), R.id.tv_prizepool));
    }

    @Test
    public void webButtonOpensTheStorePage() {
        Game game = Screens.game().get();
        game.findViewById(R.id.btn_web).performClick();
        // The web button must start an ACTION_VIEW intent whose data is the market_uri string.
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(game.getString(R.string.market_uri), web.getDataString());
    }

    @Test
    public void backAsksAndOnlyYesCloses() {
        Game game = Screens.game().get();
        // A back press opens a confirmation dialog; No keeps the screen open, and only a second
        // back followed by Yes finishes it.
        Screens.back(game);
        assertFalse(game.isFinishing());
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());
        Screens.back(game);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsLevelTimePlayersRebuysAndAddOns() {
        // recreate() rebuilds the activity as a configuration change does, so the checks after it
        // show what Game keeps across that rebuild.
        ActivityController<Game> controller = Screens.game(Screens.setup(true, true));
        Game game = controller.get();
        game.findViewById(R.id.btn_rebuys).performClick();
        click(shadowOf(Screens.dialog()).getView(), R.id.rebuy_add_btn, 2);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // An add-on at level 5 after two rebuys gives 13500 + 2 × 1500 + 1500 = 18000 chips and 9
        // + 2 + 1 = 12 in the pool.
        menu(game, R.id.nxtlevel, 4);
        game.findViewById(R.id.btn_rebuys).performClick();
        click(shadowOf(Screens.dialog()).getView(), R.id.addon_add, 1);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        menu(game, R.id.remplayer, 1);
        seconds(5);
        int before = left(game);
        game = controller.recreate().get();
        // Runs the work the recreated activity posted before its fields are read.
        Screens.idle();
        assertEquals("5", text(game, R.id.tvlevelnumber));
        assertEquals("30/60", text(game, R.id.tv_blinds));
        assertEquals(before, left(game), 1);
        assertEquals("8/9", text(game, R.id.tv_players));
        assertEquals("2", text(game, R.id.tv_rebuys));
        assertEquals("1", text(game, R.id.tv_addons));
        assertEquals("18000", text(game, R.id.tv_totalchips));
        assertEquals(euros(12), text(game, R.id.tv_prizepool));
        // The countdown must keep running after recreation.
        seconds(3);
        assertEquals(before - 3, left(game), 1);
        // The last level and its "-" next level must also survive a recreation.
        menu(game, R.id.nxtlevel, 40);
        game = controller.recreate().get();
        assertEquals("34", text(game, R.id.tvlevelnumber));
        assertEquals("-", text(game, R.id.tv_nextlvl));
    }

    @Test
    public void pauseStopsARunningCountdownAndResumeGoesOn() {
        // Pausing the activity stops a running clock, so five seconds leave it unchanged; resuming
        // starts it again from that point.
        ActivityController<Game> controller = Screens.game();
        menu(controller.get(), R.id.playbtn, 1);
        seconds(2);
        controller.pause();
        int pausedAt = left(controller.get());
        seconds(5);
        assertEquals(pausedAt, left(controller.get()));
        controller.resume();
        seconds(3);
        assertEquals(pausedAt - 3, left(controller.get()), 1);
    }
}
