package com.syvovo.tpm2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;
import java.util.Locale;

import static com.syvovo.tpm2.Screens.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private static String euros(double amount) {
        return NumberFormat.getCurrencyInstance(new Locale("fr", "FR")).format(amount);
    }

    @Test
    public void opensFromSetupsNextAtLevelOne() {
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
    }
}
