package com.syvovo.tpm2;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.syvovo.tpm2.Screens.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private static String selected(Setup setup, int spinnerId) {
        return ((TextView) ((Spinner) setup.findViewById(spinnerId)).getSelectedView()).getText().toString();
    }

    @Test
    public void opensFromTheLauncherWithItsDefaults() {
        assertEquals(Setup.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(Screens.LAUNCHER.setPackage("com.syvovo.tpm2"), 0).activityInfo.name);
        Setup setup = Screens.setup().get();
        assertEquals("9", selected(setup, R.id.spinnerPlayers));
        assertEquals("1.00", selected(setup, R.id.spinnerBuyIn));
        assertEquals("1500", selected(setup, R.id.sp_stack));
        assertEquals("00:12", text(setup, R.id.tv_time));
        assertEquals("€", text(setup, R.id.tvCurrency));
    }
}
