/*
 * Runs a poker tournament clock screen: it counts down each blind level, steps through a fixed
 * blind and ante table, and tracks players, rebuys, add-ons, chip totals and the prize pool. Setup
 * values come from the intent extras, or from the saved bundle after the activity is recreated.
 * populate or rePopulate then fill the views, and the action bar and image buttons drive level
 * changes, player counts and dialogs. A CountDownTimer subclass updates the clock and seek bar
 * each second, plays alert clips near the end, and calls levelUp when a level runs out. The
 * current level index is not kept in a field; levelUp, levelDown and onSaveInstanceState find it
 * by searching selectedBlinds for the text shown in tvBlinds.
 */
package com.syvovo.tpm2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The String.format calls in this class use the device's default locale, and this annotation
 * silences the lint warning about that.
 */
@SuppressLint("DefaultLocale")
public class Game extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private TextView tvLevelNumber, tvTime, tvBlinds, tvAnte, tvAnteTitle,
	tvNextLevel, tvPlayers, tvRebuys,
	tvAddons, tvAverageStack,
	tvPrizepool, tvTotalChips;
	/**
	 * The running countdown. A cancelled CountDownTimer cannot resume, so this field is replaced
	 * with a new cdTimer built from timeleft whenever counting restarts.
	 */
	private CountDownTimer Timer;
	private ImageButton ib_web, ib_settings, ib_rebuys, ib_money;

	/**
	 * blindId picks the level table: 0 is normal with antes, 1 is turbo with antes, 2 is normal
	 * without antes and 3 is turbo without antes. structureId picks the payout split in
	 * calculatePrizes, and currencyId picks the prize-pool format.
	 */
	private Integer entrants, structureId, 
	stack, blindId, blindTime, playersleft,
	numberOfRebuys, numberOfAddons,
	currencyId, totalchips;

	/**
	 * Each is set once from the extras or the saved bundle. When one is false, its counter label
	 * reads n/a and its buttons in the rebuy dialog are disabled.
	 */
	private Boolean addonsEnabled, rebuysEnabled;

	private AdView mAdView;
	/**
	 * The seek bar shows elapsed seconds of the level, from 0 to blindTime × 60.
	 */
	private SeekBar pb;

	/**
	 * prizepool starts at entrants × buyin and grows or shrinks by one buy-in for each late
	 * entrant, rebuy or add-on.
	 */
	private Double buyin, prizepool;
	/**
	 * Milliseconds left in the level. onTick, the seek bar (only while stopped) and timerReset
	 * write it; new timers, onPause/onResume and the saved bundle read it.
	 */
	private long timeleft;
	private final long interval = 1000;

	/**
	 * selectedBlinds points at normalBlinds or fastBlinds, so its index lines up with the matching
	 * ante array.
	 */
	private String[] selectedBlinds, currencyArray;
	/**
	 * calculatePrizes rebuilds this list with first place at index 0.
	 */
	private List<Double> prizesList;
	/**
	 * Kept from onCreateOptionsMenu so the timer methods can call onPrepareOptionsMenu directly to
	 * swap the play/pause icon.
	 */
	private Menu menuGame;
	private Boolean soundEnabled = true;
	
	/**
	 * Holds the formatter updatePrizepool used last; the prize dialog formats amounts with it.
	 */
	private NumberFormat mf;
	private AudioManager mAudioManager;
	/**
	 * The music-stream volume captured in onCreate. Each alert clip raises the stream to its
	 * maximum, and the completion handlers or timerReset set it back to this value.
	 */
	private int originalVolume;
	private MediaPlayer mp;

	// Blind structures
	// Normal blinds structure vs Normal blinds antes structure
	
 	private String[] normalBlinds = {
		    "5/10", "10/20", "15/30", "20/40", "30/60", "40/80", "50/100",
		    "75/150", "100/200", "125/250", "150/300", "200/400", "300/600", "400/800", 
		    "500/1000", "600/1200", "800/1600", "1K/2K", "1.5K/3K", "2K/4K", 
		    "2.5K/5K", "3K/6K", "3.5K/7K", "4K/8K", "5K/10K", "6K/12K", "8K/16K",
		    "10K/20K", "15K/30K", "20K/40K", "25K/50K", "30K/60K", "40K/80K", "50K/100K"};
		 	
		 	/**
		 	 * Parallel to normalBlinds, with 34 entries each, so the same index gives that level's
		 	 * ante; "-" marks the early levels that have no ante.
		 	 */
		 	private String[] normalAntes = { "-", "-", "-", "-", "-", "-", "10",
		    "15", "20", "25", "25", "50", "50", "75", "100", 
		    "125", "150", "200", "300", "400", "500", "600", "700",
		    "800", "1K", "1.2K", "1.6K", "2K", "3K", "4K", "5K",
		    "6K", "8K", "10K"};
		  	
	// Turbo blinds structure vs Turbo antes structure
		
	private String[] fastBlinds = {"10/20", "15/30", "25/50", "50/100",
		    "75/150", "100/200", "150/300", "200/400", "250/500", "300/600",
		    "400/800", "500/1000", "600/1200", "800/1600", "1K/2K", "1.5K/3K",
		    "2K/4K", "2.5K/5K", "3K/6K", "3.5K/7K", "4K/8K", "5K/10K",
		    "6K/12K", "8K/16K", "10K/20K", "15K/30K", "20K/40K", "25K/50K",
		    "30K/60K", "40K/80K", "50K/100K"};

	/**
	 * Parallel to fastBlinds, with 31 entries each, and read at the same index.
	 */
	private String[] fastAntes = {"-", "-", "-", "-", "-", "-", "25", "25", "50",
			"50", "75", "100", "125", "150", "200", "300", "400", "500", "600",
			"700", "800", "1K", "1.2K", "1.6K", "2K", "3K", "4K", "5K", "6K",
			"8K", "10K"};

	/**
	 * True while the countdown runs. onPrepareOptionsMenu reads it for the icon, onPause/onResume
	 * read it to stop and restart, and the seek bar ignores moves while it is true.
	 */
	private Boolean timerHasStarted = false;
	/**
	 * Keeps the one-minute alert to a single play per level; timerReset and onFinish set it back
	 * to false.
	 */
	private Boolean soundHasPlayed = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		Window window = this.getWindow();

		// requestWindowFeature has to run before any content is set, so the window flags come
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game);

		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Captured once for each creation of the activity; later clip handlers restore this value.
		originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// getPrefs must run before populate, because populate calls updatePrizepool, which needs
		// currencyId.
		getPrefs();
		
		// getViews always reads the intent extras. When a saved bundle exists, rePopulate
		// overwrites those values, including entrants that grew through late additions.
		getViews();

		if(savedInstanceState == null) {

			populate();

		} else {

			rePopulate(savedInstanceState);
		}

		// Loads a banner ad into the adView from the layout.
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);  
	}

	/**
	 * Besides binding views, it reads the setup chosen on the earlier screen from the intent
	 * extras, so the activity must be started with an extras bundle carrying these keys.
	 */
	private void getViews() {
		tvTime = findViewById(R.id.tvtime);
		tvLevelNumber = findViewById(R.id.tvlevelnumber);
		tvBlinds = findViewById(R.id.tv_blinds);
		tvAnte = findViewById(R.id.tv_ante);
		tvAnteTitle = findViewById(R.id.tv_anteTitle);
		tvNextLevel = findViewById(R.id.tv_nextlvl);
		tvPlayers = findViewById(R.id.tv_players);
		tvRebuys = findViewById(R.id.tv_rebuys);
		tvAddons = findViewById(R.id.tv_addons);
		tvAverageStack = findViewById(R.id.tv_averagestack);
		tvPrizepool = findViewById(R.id.tv_prizepool);
		tvTotalChips = findViewById(R.id.tv_totalchips);

		Bundle extras = getIntent().getExtras();
		entrants = extras.getInt("entrants");
		structureId = extras.getInt("structure");
		rebuysEnabled = extras.getBoolean("rebuys");
		addonsEnabled = extras.getBoolean("addons");
		buyin = extras.getDouble("buyin");
		stack = extras.getInt("stack");
		blindId = extras.getInt("blindindex");
		blindTime = extras.getInt("blindtime");

		pb = findViewById(R.id.seekBar1);
		pb.setOnSeekBarChangeListener(this);
		ib_web = findViewById(R.id.btn_web);
		ib_settings = findViewById(R.id.btn_settings);
		ib_rebuys = findViewById(R.id.btn_rebuys);
		ib_money = findViewById(R.id.btn_money);
		
		currencyArray = getResources().getStringArray(R.array.currency_array);
	}

	/**
	 * Starts a fresh tournament with everyone still playing. For example, 10 entrants, a 1500
	 * stack and a 20 buy-in give 15000 chips and a pool of 200.
	 */
	private void populate() {

		playersleft = entrants;
		totalchips = entrants * stack;
		prizepool = entrants * buyin;
		numberOfRebuys = 0;
		numberOfAddons = 0;

		// The clock starts at the full level length; a blindTime of 15 shows "15:00".
		tvTime.setText(String.format("%02d:%02d", blindTime, 0));
		tvPlayers.setText(String.format("%s/%d", String.valueOf(entrants), entrants));
		tvTotalChips.setText(String.valueOf(totalchips));
		tvAverageStack.setText(String.valueOf(entrants*stack/entrants));
		pb.setProgress(0);
		// A 15-minute level gives a maximum of 900, so each step of the bar is one second.
		pb.setMax(blindTime*60);

		// Every variant opens at index 0, and the next-level label previews index 1.
		if (blindId == 0) {

			selectedBlinds = normalBlinds;
			tvBlinds.setText(selectedBlinds[0]);
			tvAnte.setText(normalAntes[0]);
			tvNextLevel.setText(String.format("%s a %s", selectedBlinds[1],
					normalAntes[1]));

		} else if (blindId == 1) {

			selectedBlinds = fastBlinds;
			tvBlinds.setText(selectedBlinds[0]);
			tvAnte.setText(fastAntes[0]);
			tvNextLevel.setText(String.format("%s a %s", selectedBlinds[1],
					fastAntes[1]));

		} else if (blindId == 2) {

			// The no-ante variants hide both ante views and show only blinds in the preview.
			tvAnte.setVisibility(View.GONE);
			tvAnteTitle.setVisibility(View.GONE);
			selectedBlinds = normalBlinds;
			tvBlinds.setText(selectedBlinds[0]);
			tvNextLevel.setText(selectedBlinds[1]);

		} else if (blindId == 3) {

			tvAnte.setVisibility(View.GONE);
			tvAnteTitle.setVisibility(View.GONE);
			selectedBlinds = fastBlinds;
			tvBlinds.setText(selectedBlinds[0]);
			tvNextLevel.setText(selectedBlinds[1]);
		}

		// Each counter label shows "0" when its feature is on and n/a when it is off, and the two
		// are set independently.
		if (rebuysEnabled.equals(true))  {

			tvRebuys.setText(R.string.zero);
			if (addonsEnabled.equals(true)) {
				tvAddons.setText(R.string.zero);
			} else {
				tvAddons.setText(R.string.na);
			}
		} else {
			tvRebuys.setText(R.string.na);
			if (addonsEnabled.equals(true)) {
				tvAddons.setText(R.string.zero);
			} else {
				tvAddons.setText(R.string.na);
			}
		}

		// The timer is built here but not started; the play action starts it.
		timeleft = blindTime * 60000;
		Timer = new cdTimer(timeleft, interval);
		ib_money.setOnClickListener(this);
		ib_settings.setOnClickListener(this);
		ib_web.setOnClickListener(this);
		ib_rebuys.setOnClickListener(this);

		// The dialog button is disabled only when both features are off. When just one is off, the
		// dialog disables that feature's own buttons.
		if (rebuysEnabled == false && addonsEnabled == false) {
			ib_rebuys.setEnabled(false);
		}
		
	updatePrizepool();

	}

	/**
	 * Restores a running tournament after recreation. Counters, players left, time left and the
	 * timer state come from the bundle, and chip and pool totals are derived again instead of
	 * being read back.
	 */
	private void rePopulate(Bundle savedInstanceState) {

		entrants = savedInstanceState.getInt("entrants");
		structureId = savedInstanceState.getInt("structure");
		rebuysEnabled = savedInstanceState.getBoolean("rebuys");
		addonsEnabled = savedInstanceState.getBoolean("addons");
		buyin = savedInstanceState.getDouble("buyin");
		stack = savedInstanceState.getInt("stack");
		blindId = savedInstanceState.getInt("blindindex");
		blindTime = savedInstanceState.getInt("blindtime");
		numberOfRebuys = savedInstanceState.getInt("numberOfRebuys");
		numberOfAddons = savedInstanceState.getInt("numberOfAddons");
		// The key "blindIndex" holds the current level position, while "blindindex" holds blindId,
		// the table choice. The two keys differ only in the case of one letter.
		int blindIndex = savedInstanceState.getInt("blindIndex");	
		playersleft = savedInstanceState.getInt("playersLeft");
		// For example, 10 entrants with 2 rebuys and 1 add-on at a 1500 stack give 13 × 1500 =
		// 19500 chips; with a 20 buy-in the pool is 13 × 20 = 260.
		totalchips = (entrants*stack)+(numberOfRebuys*stack)+(numberOfAddons*stack);
		prizepool = (entrants*buyin)+(numberOfRebuys*buyin)+(numberOfAddons*buyin);
		timeleft = savedInstanceState.getLong("timeleft");
		timerHasStarted = savedInstanceState.getBoolean("timerHasStarted");

		// The remaining milliseconds are shown as minutes and leftover seconds: 754321 ms gives
		// "12:34".
		tvTime.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(timeleft),
				TimeUnit.MILLISECONDS.toSeconds(timeleft) % 60));
		tvLevelNumber.setText(String.valueOf(blindIndex + 1));
		tvPlayers.setText(String.format("%s/%d", String.valueOf(playersleft), entrants));
		tvTotalChips.setText(String.valueOf(totalchips));
		tvAverageStack.setText(String.valueOf(totalchips / playersleft));
		// Remaining whole seconds, truncated: 754321 ms gives 754, so a 15-minute level shows 900
		// − 754 = 146 elapsed.
		int timeLeftSeconds = (int) timeleft / 1000;
		// The bar shows elapsed seconds; set the max first so the progress is not clamped
		pb.setMax(blindTime * 60);
		pb.setProgress(blindTime * 60 - timeLeftSeconds);

		if (blindId == 0) {

			selectedBlinds = normalBlinds;
			tvBlinds.setText(selectedBlinds[blindIndex]);
			tvAnte.setText(normalAntes[blindIndex]);
			// At the last index there is no next level to preview, so the label shows "-".
			if (blindIndex < selectedBlinds.length - 1) {
				tvNextLevel.setText(String.format("%s a %s",
						selectedBlinds[blindIndex + 1], normalAntes[blindIndex + 1]));
			} else { tvNextLevel.setText("-"); }

		} else if (blindId == 1) {

			selectedBlinds = fastBlinds;
			tvBlinds.setText(selectedBlinds[blindIndex]);
			tvAnte.setText(fastAntes[blindIndex]);
			if (blindIndex < selectedBlinds.length - 1) {
				tvNextLevel.setText(String.format("%s a %s",
						selectedBlinds[blindIndex + 1], fastAntes[blindIndex + 1]));
			} else { tvNextLevel.setText("-"); }

		} else if (blindId == 2) {

			tvAnte.setVisibility(View.GONE);
			tvAnteTitle.setVisibility(View.GONE);
			selectedBlinds = normalBlinds;
			tvBlinds.setText(selectedBlinds[blindIndex]);
			if (blindIndex < selectedBlinds.length - 1) {
				tvNextLevel.setText(selectedBlinds[blindIndex + 1]);
			} else { tvNextLevel.setText("-"); }

		} else if (blindId == 3) {

			tvAnte.setVisibility(View.GONE);
			tvAnteTitle.setVisibility(View.GONE);
			selectedBlinds = fastBlinds;
			tvBlinds.setText(selectedBlinds[blindIndex]);
			if (blindIndex < selectedBlinds.length - 1) {
				tvNextLevel.setText(selectedBlinds[blindIndex + 1]);
			} else { tvNextLevel.setText("-"); }
		}

		if (rebuysEnabled.equals(true))  {

			tvRebuys.setText(String.valueOf(numberOfRebuys));
			if (addonsEnabled.equals(true)) {
				tvAddons.setText(String.valueOf(numberOfAddons));
			} else {
				tvAddons.setText(R.string.na);
			}
		} else {
			tvRebuys.setText(R.string.na);
			if (addonsEnabled.equals(true)) {
				tvAddons.setText(String.valueOf(numberOfAddons));
			} else {
				tvAddons.setText(R.string.na);
			}
		}

		ib_money.setOnClickListener(this);
		ib_settings.setOnClickListener(this);
		ib_web.setOnClickListener(this);
		ib_rebuys.setOnClickListener(this);

		// Same rule as in populate: only both features being off disables the button.
		if (rebuysEnabled == false && addonsEnabled == false) {
			ib_rebuys.setEnabled(false);
		}
	}
	
	/**
	 * Writes prizepool to tvPrizepool. Ids 1 to 4 use a locale currency format (France, UK, US,
	 * Brazil). Any other id gets a grouped number with at least two decimals followed by a label
	 * from currencyArray. mf keeps whichever formatter was chosen, and the prize dialog reuses it.
	 */
	public void updatePrizepool() {

		mf = NumberFormat.getCurrencyInstance();
		mf.setRoundingMode(RoundingMode.HALF_DOWN);
		mf.setMaximumFractionDigits(2);
		mf.setMinimumFractionDigits(2);
		
		switch (currencyId) {
		
		case 1: 
			mf = NumberFormat.getCurrencyInstance(Locale.FRANCE);
			tvPrizepool.setText(mf.format(prizepool));
					break;
		case 2:
			mf = NumberFormat.getCurrencyInstance(Locale.UK);
			tvPrizepool.setText(mf.format(prizepool));
					break;
		case 3: 
			mf = NumberFormat.getCurrencyInstance(Locale.US);
			tvPrizepool.setText(mf.format(prizepool));
					break;
		case 4: 
			mf = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
			tvPrizepool.setText(mf.format(prizepool));
					break;
		default:
			// A plain number format with no currency symbol, so the currency label is appended as
			// text.
			mf = NumberFormat.getInstance();
			mf.setMinimumFractionDigits(2);
			String defaultPrizepool = mf.format(prizepool);
			// For ids past 4, currencyId − 1 indexes currencyArray, so currencyId must lie
			// between 1 and that array's length.
			tvPrizepool.setText(String.format("%s %s", defaultPrizepool,  currencyArray[currencyId-1]));
					break;
		}	
	}

	// Set sound preference, currency preference
	public void getPrefs() {

		// Called from onCreate and again from onResume, so changes made on the settings screen
		// take effect when this screen returns.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		soundEnabled = sharedPreferences.getBoolean("soundpref", true);

		// The currency is stored as a string and parsed to an int, so a non-numeric value would
		// throw NumberFormatException. The default "1" selects the first locale case in
		// updatePrizepool.
		currencyId = Integer.parseInt(sharedPreferences.getString("currencykey", "1"));
	}

	// Play sound when timer reaches zero
	public void endSound() {

		// Plays the level-end clip at maximum music volume when sound is on. With sound off, the
		// player is released right away.
		mp = MediaPlayer.create(getBaseContext(), R.raw.levelup);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

		if (soundEnabled) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			mp.start();
		} else {
			mp.release();
		}
		// When the clip ends, the player is released and the stream goes back to originalVolume,
		// which also undoes the raise from the last-seconds beeps.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {

				mp.release();
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			}
		});
	}

	// Start or stop timer, manage menu buttons
	public void startStopBtn() {

		// Starting builds a new timer from timeleft, which onTick kept current, so a clock paused
		// at 12:34 resumes from 754321 ms. Stopping cancels it and leaves timeleft where the last
		// tick put it.
		if (timerHasStarted == false) {

			Timer = new cdTimer(timeleft, interval);
			Timer.start();
			timerHasStarted = true;
			// Called directly so the play/pause icon follows the new state. It needs menuGame,
			// which onCreateOptionsMenu sets.
			onPrepareOptionsMenu(menuGame);

		} else {

			Timer.cancel();
			timerHasStarted = false;
			onPrepareOptionsMenu(menuGame);
		}
	}

	// Restart level
	public void restartLevel() {

		// timerReset cancels the old timer and builds a full-length one without starting it, so
		// the start here runs the fresh countdown.
		timerReset();
		Timer.start();
		timerHasStarted = true;
		onPrepareOptionsMenu(menuGame);
	}

	// Reset timer
	public void timerReset() {

		// Cancelling first stops the old timer from ticking or firing onFinish after it has been
		// replaced.
		Timer.cancel();
		timerHasStarted = false;
		// Allows the one-minute alert to play again in the new level.
		soundHasPlayed = false;
		// The beeps of the last seconds raise the volume. A level changed by hand never reaches
		// endSound, so the volume is set back here; endSound raises it again for its own clip.
		if (soundEnabled && timeleft < 6000) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		}
		// A full level length; for example, blindTime 15 gives 900000 ms. The new timer stays
		// stopped until a caller starts it.
		timeleft = blindTime*60000;
		Timer = new cdTimer(timeleft, interval);
	}

	// Advance to the next blind level and restart the timer
	public void levelUp() {

		// The index is found by matching the shown blinds text in selectedBlinds, taking the first
		// match. If the text is not found, indexOf gives -1 and no branch below runs.
		String leveltxt = tvBlinds.getText().toString();
		int levelId = Arrays.asList(selectedBlinds).indexOf(leveltxt);
		// The label is 1-based and counts the level moved to, so it is levelId + 2. From index 0
		// ("5/10", shown as level 1), the new level is index 1, shown as "2".
		String levelnotxt = Integer.toString(levelId + 2);

		switch (blindId) {

		case 0:

			// The level moves only when a later one exists. At the last index the method only
			// clears the preview and shows a toast, and the timer is left as it is.
			if (levelId >= 0 && levelId < selectedBlinds.length - 1) {

				tvBlinds.setText(selectedBlinds[levelId + 1]);
				tvAnte.setText(normalAntes[levelId + 1]);
				tvLevelNumber.setText(levelnotxt);
				// The preview reads two places ahead; when the new level is the last one, it shows
				// "-".
				if (levelId < selectedBlinds.length -2) {
					tvNextLevel.setText(String.format("%s a%s", selectedBlinds[levelId + 2],normalAntes[levelId + 2]));
				} else { tvNextLevel.setText("-"); }
				// Changing level always resets the clock to full length and starts it running,
				// even if it was paused.
				timerReset();
				Timer.start();
				timerHasStarted = true;
				onPrepareOptionsMenu(menuGame);

			} else if (levelId == selectedBlinds.length - 1) {

				tvNextLevel.setText("-");
				Toast.makeText(getApplicationContext(),
						R.string.lastblindlevel, Toast.LENGTH_LONG).show();

			}
			break;

		case 1:
			if (levelId >= 0 && levelId < selectedBlinds.length - 1) {

				tvBlinds.setText(selectedBlinds[levelId + 1]);
				tvAnte.setText(fastAntes[levelId + 1]);
				tvLevelNumber.setText(levelnotxt);
				if (levelId < selectedBlinds.length -2) {
					tvNextLevel.setText(String.format("%s a%s", selectedBlinds[levelId + 2],fastAntes[levelId + 2]));
				} else { tvNextLevel.setText("-"); }
				timerReset();
				Timer.start();
				timerHasStarted = true;
				onPrepareOptionsMenu(menuGame);

			} else if (levelId == selectedBlinds.length - 1) {

				tvNextLevel.setText("-");
				Toast.makeText(getApplicationContext(),
						R.string.lastblindlevel, Toast.LENGTH_LONG).show();
			}
			break;

		// blindId 2 and 3 have no ante views, so only the blinds change.
		default:
			if (levelId >= 0 && levelId < selectedBlinds.length - 1) {

				tvBlinds.setText(selectedBlinds[levelId + 1]);
				tvLevelNumber.setText(levelnotxt);
				if (levelId < selectedBlinds.length -2) {
					tvNextLevel.setText(selectedBlinds[levelId + 2]);
				} else { tvNextLevel.setText("-"); }
				timerReset();
				Timer.start();
				timerHasStarted = true;
				onPrepareOptionsMenu(menuGame);

			} else if (levelId == selectedBlinds.length - 1) {

				tvNextLevel.setText("-");
				Toast.makeText(getApplicationContext(),
						R.string.lastblindlevel, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	// Go back to the previous blind level and restart the timer
	public void levelDown() {

		// The new index is levelId − 1, and its 1-based number equals levelId. From index 3
		// ("20/40", level 4), it moves to "15/30", labels it "3" and previews "20/40".
		String leveltxt = tvBlinds.getText().toString();
		int levelId = Arrays.asList(selectedBlinds).indexOf(leveltxt);
		String levelnotxt = Integer.toString(levelId);

		// The first level cannot go lower, so the method only shows a toast and leaves the timer
		// untouched.
		if (levelId == 0) {

			Toast.makeText(getApplicationContext(), R.string.firstblindlevel,
					Toast.LENGTH_LONG).show();

		} else if (levelId < selectedBlinds.length) {

			switch (blindId) {

			case 0:

				tvBlinds.setText(selectedBlinds[levelId - 1]);
				tvAnte.setText(normalAntes[levelId - 1]);
				tvLevelNumber.setText(levelnotxt);
				tvNextLevel.setText(String.format("%s a%s", selectedBlinds[levelId],normalAntes[levelId]));
				timerReset();
				Timer.start();
				timerHasStarted = true;
				onPrepareOptionsMenu(menuGame);
				break;

			case 1:

				tvBlinds.setText(selectedBlinds[levelId - 1]);
				tvAnte.setText(fastAntes[levelId - 1]);
				tvLevelNumber.setText(levelnotxt);
				tvNextLevel.setText(String.format("%s a%s", selectedBlinds[levelId],fastAntes[levelId]));
				timerReset();
				Timer.start();
				timerHasStarted = true;
				onPrepareOptionsMenu(menuGame);
				break;

			default:

				tvBlinds.setText(selectedBlinds[levelId - 1]);
				tvLevelNumber.setText(levelnotxt);
				tvNextLevel.setText(selectedBlinds[levelId]);
				timerReset();
				Timer.start();
				timerHasStarted = true;
				onPrepareOptionsMenu(menuGame);
				break;
			}
		}
	}

	// Update rebuys/addons, check rebuy/addon prefs, update average stack
	public void updateRebuysAddons() {

		// The OK button of the rebuy dialog calls this to show the counts and totals the dialog
		// changed. Only enabled features get their counter label updated.
		if(rebuysEnabled == true) {

			tvRebuys.setText(String.valueOf(numberOfRebuys));

		}

		if (addonsEnabled == true) {

			tvAddons.setText(String.valueOf(numberOfAddons));

		}

		tvTotalChips.setText(String.valueOf(totalchips));
		// Integer division: 19500 chips over 8 players shows 2437.
		tvAverageStack.setText(String.valueOf(totalchips / playersleft));
		updatePrizepool();
	}

	// Split the prize pool according to the selected payout structure
	private void calculatePrizes() {

		// Splits the current prizepool by structureId, with first place first. For example,
		// structure 2 with a pool of 200 gives 100, 60 and 40. Any other id leaves prizesList as
		// it was.
		switch (structureId) {

		case 0:

			prizesList = new ArrayList<Double>();
			prizesList.add(prizepool);
			break;

		case 1:

			prizesList = new ArrayList<Double>();
			Double first1 = prizepool * 0.6;
			Double second1 = prizepool * 0.4;

			prizesList.add(first1);
			prizesList.add(second1);
			break;

		case 2:

			prizesList = new ArrayList<Double>();
			Double first2 = prizepool * 0.5;
			Double second2 = prizepool * 0.3;
			Double third2 = prizepool * 0.2;

			prizesList.add(first2);
			prizesList.add(second2);
			prizesList.add(third2);
			break;

		case 3:

			prizesList = new ArrayList<Double>();
			Double first3 = prizepool * 0.4;
			Double second3 = prizepool * 0.3;
			Double third3 = prizepool * 0.2;
			Double fourth3 = prizepool * 0.1;

			prizesList.add(first3);
			prizesList.add(second3);
			prizesList.add(third3);
			prizesList.add(fourth3);
			break;

		case 4:

			prizesList = new ArrayList<Double>();
			// The five shares add up to 1.0000, so the whole pool is paid out before rounding.
			Double first4 = prizepool * 0.3704;
			Double second4 = prizepool * 0.2667;
			Double third4 = prizepool * 0.1778;
			Double fourth4 = prizepool * 0.1037;
			Double fifth4 = prizepool * 0.0814;

			prizesList.add(first4);
			prizesList.add(second4);
			prizesList.add(third4);
			prizesList.add(fourth4);
			prizesList.add(fifth4);
			break;

		case 5:

			prizesList = new ArrayList<Double>();
			Double first5 = prizepool * 0.5;
			Double second5 = prizepool * 0.5;

			prizesList.add(first5);
			prizesList.add(second5);
			break;

		case 6:

			prizesList = new ArrayList<Double>();
			// Each of the three places gets prizepool / 6 × 2, which is one third.
			Double third6 = prizepool / 6 * 2;
			Double second6 = prizepool / 6 * 2;
			Double first6 = prizepool / 6 * 2;

			prizesList.add(first6);
			prizesList.add(second6);
			prizesList.add(third6);
			break;

		case 7:

			prizesList = new ArrayList<Double>();

			// Each of the five places gets prizepool / 10 × 2, which is one fifth.
			Double fifth7 = prizepool / 10 * 2;
			Double fourth7 = prizepool / 10 * 2;
			Double third7 = prizepool / 10 * 2;
			Double second7 = prizepool / 10 * 2;
			Double first7 = prizepool / 10 * 2;

			prizesList.add(first7);
			prizesList.add(second7);
			prizesList.add(third7);
			prizesList.add(fourth7);
			prizesList.add(fifth7);
			break;
		}
	}

	// Setup the action bar menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Stored before inflating so later direct calls to onPrepareOptionsMenu have the menu.
		menuGame = menu;
		getMenuInflater().inflate(R.menu.ab_game, menu);
		return true;  
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu){

		// The icon shows play while stopped and pause while running.
		MenuItem playbtn = menu.findItem(R.id.playbtn);
		if (timerHasStarted == false) {

			playbtn.setIcon(R.drawable.ic_action_play);

		} else {
			playbtn.setIcon(R.drawable.ic_action_pause);
		}
		return true;
	}

	// Actionbar menu functions
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.playbtn:

			startStopBtn();
			break;

		case R.id.prevlevel:

			levelDown();
			break;

		case R.id.nxtlevel:

			levelUp();
			break;

		case R.id.rstlevel:

			restartLevel();
			break;

		case R.id.remplayer:

			// The total entrant count is read back from the part after "/" in the players label.
			String[] parts = tvPlayers.getText().toString().split("/");
			String part2 = parts[1];

			// Players left never drops below 1, which keeps the average-stack division from having
			// a zero divisor.
			if (playersleft > 1) {

				playersleft = playersleft - 1;

			} else {

				playersleft = 1;
			}

			tvPlayers.setText(String.format("%d/%s", playersleft, part2));
			tvAverageStack.setText(String.valueOf(totalchips / playersleft));
			break;

		case R.id.restplayer:

			// Players left is capped at entrants, so a restore cannot exceed the field.
			if (playersleft < entrants) {

				playersleft = playersleft + 1;
			}

			tvPlayers.setText(String.format("%d/%d", playersleft, entrants));
			tvAverageStack.setText(String.valueOf(totalchips / playersleft));
			break;

		case R.id.addnewpl:
			final AlertDialog plrAlert = new AlertDialog.Builder(Game.this, AlertDialog.THEME_HOLO_DARK).create();
			plrAlert.setTitle(R.string.addnewplalert);
			plrAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					plrAlert.cancel();
				}
			});
			plrAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// Adds a late entrant with one more player, one more buy-in and one more
					// stack: 10 players, a 1500 stack and a 20 buy-in become 11, 16500 chips and
					// 220.
					entrants = entrants + 1;
					playersleft = playersleft + 1;
					prizepool = prizepool+buyin;
					totalchips = totalchips + stack;
					tvPlayers.setText(String.format("%d/%d", playersleft,entrants));
					updatePrizepool();
					tvTotalChips.setText(String.valueOf(totalchips));
					tvAverageStack.setText(String.valueOf(totalchips/playersleft));
					plrAlert.cancel();
				}
			});
			plrAlert.show();
			break;

		case R.id.about:

			// Opens the screen registered for this action string.
			Intent aboutIntent = new Intent("com.syvovo.tpm2.ABOUT");
			startActivity(aboutIntent);
			break;
		}
		return true;

	}

	@Override
	protected void onPause() {

		super.onPause();

		// The timer is cancelled, but timerHasStarted stays true so onResume restarts it from
		// timeleft; time spent in the background is not counted.
		if (timerHasStarted) {

			Timer.cancel();

		}

		onPrepareOptionsMenu(menuGame);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// A new timer is built on every resume because any earlier one may have been cancelled in
		// onPause.
		Timer = new cdTimer(timeleft, interval);

		getPrefs();
		updatePrizepool();

		if (timerHasStarted) {

			Timer.start();

		}
	}

	// Setup imagebuttons onclick
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_web:

			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			// Opens the URI from the market_uri string resource with the system's view action.
			webIntent.setData(Uri.parse(getString(R.string.market_uri)));
			startActivity(webIntent);
			break;

		case R.id.btn_settings:

			Intent settingsIntent = new Intent ("com.syvovo.tpm2.PREFS");
			startActivity(settingsIntent);
			break;

		case R.id.btn_rebuys:

			LayoutInflater inflater = getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.rebuys, null);

			AlertDialog.Builder rebuysDialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_DARK);
			rebuysDialog.setTitle(R.string.rebuysaddons_title);
			rebuysDialog.setView(dialogLayout);
			// These values are kept as finals so the Cancel handler below can copy them back.
			final int rebuysBefore = numberOfRebuys, addonsBefore = numberOfAddons, chipsBefore = totalchips;
			final Double prizepoolBefore = prizepool;
			rebuysDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					numberOfRebuys = rebuysBefore;
					numberOfAddons = addonsBefore;
					totalchips = chipsBefore;
					prizepool = prizepoolBefore;
					dialog.cancel();
				}
			});
			rebuysDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					updateRebuysAddons();
					dialog.dismiss();

				}
			});

			Button rebuy_up = dialogLayout.findViewById(R.id.rebuy_add_btn);
			// The four buttons show plus and minus glyphs from the icon font whose path is in
			// font_awesome_path.
			rebuy_up.setTypeface(Typefaces.get(Game.this, getString(R.string.font_awesome_path)));
			rebuy_up.setText(R.string.icon_plus);
			Button rebuy_down = dialogLayout.findViewById(R.id.rebuy_rem_btn);
			rebuy_down.setTypeface(Typefaces.get(Game.this, getString(R.string.font_awesome_path)));
			rebuy_down.setText(R.string.icon_minus);
			Button addon_up = dialogLayout.findViewById(R.id.addon_add);
			addon_up.setTypeface(Typefaces.get(Game.this, getString(R.string.font_awesome_path)));
			addon_up.setText(R.string.icon_plus);
			Button addon_down = dialogLayout.findViewById(R.id.addon_remove);
			addon_down.setTypeface(Typefaces.get(Game.this, getString(R.string.font_awesome_path)));
			addon_down.setText(R.string.icon_minus);

			final TextView rebuyVal = dialogLayout.findViewById(R.id.rebuysValue);
			final TextView addonVal = dialogLayout.findViewById(R.id.addonsValue);
			rebuyVal.setText(String.valueOf(numberOfRebuys));
			addonVal.setText(String.valueOf(numberOfAddons));

			// A disabled feature keeps its value visible, but its buttons cannot change it.
			if(rebuysEnabled==false) {
				rebuy_up.setEnabled(false);
				rebuy_down.setEnabled(false);
			}

			if(addonsEnabled==false) {
				addon_down.setEnabled(false);
				addon_up.setEnabled(false);
			}

			rebuy_up.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Rebuys are only accepted while the shown level number is below 5, that is on
					// levels 1 to 4.
					if (Integer.parseInt(tvLevelNumber.getText().toString())<5) {
						// The pool and chip fields change at once, and Cancel puts back the values
						// the dialog opened with. The main screen shows the new totals only when OK
						// calls updateRebuysAddons.
						prizepool = prizepool+buyin;
						numberOfRebuys++;
						totalchips = totalchips+stack;
						rebuyVal.setText(String.valueOf(numberOfRebuys));
					} else {
						Toast.makeText(getApplicationContext(), R.string.rebuylevelended, Toast.LENGTH_LONG).show();
					}
				}
			});

			rebuy_down.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Integer.parseInt(tvLevelNumber.getText().toString())<5) {
						// The count never goes below zero, so the pool and chips never drop under
						// what entrants alone paid for.
						if (numberOfRebuys>0) {
							prizepool = prizepool-buyin;
							numberOfRebuys--;
							totalchips = totalchips-stack;
							rebuyVal.setText(String.valueOf(numberOfRebuys));
						}

					} else {
						Toast.makeText(getApplicationContext(), R.string.rebuylevelended, Toast.LENGTH_LONG).show();
					}

				}
			});

			addon_up.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Add-ons are only accepted on level 5 itself.
					if (Integer.parseInt(tvLevelNumber.getText().toString())==5) {
						prizepool = prizepool+buyin;
						numberOfAddons++;
						totalchips = totalchips+stack;
						addonVal.setText(String.valueOf(numberOfAddons));
					} else {

						Toast.makeText(getApplicationContext(), R.string.addonstext, Toast.LENGTH_LONG).show();
					}
				}
			});

			addon_down.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (Integer.parseInt(tvLevelNumber.getText().toString())==5) {
						if (numberOfAddons>0) {
							prizepool = prizepool-buyin;
							numberOfAddons--;
							totalchips = totalchips-stack;
							addonVal.setText(String.valueOf(numberOfAddons));
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.addonstext, Toast.LENGTH_LONG).show();
					}
				}
			});

			rebuysDialog.create();
			rebuysDialog.show();
			break;

		case R.id.btn_money:

			// The split is recomputed from the current pool each time the dialog opens, so it
			// includes late entrants, rebuys and add-ons.
			calculatePrizes();

			LayoutInflater inflater2 = getLayoutInflater();
			View dialogPrizesLayout = inflater2.inflate(R.layout.prizes, null);

			AlertDialog.Builder prizesDialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_DARK);
			prizesDialog.setTitle(R.string.prizes);
			prizesDialog.setView(dialogPrizesLayout);

			prizesDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();

				}
			});

			// The layout has five prize slots. Structures fill one to five of them, and the unused
			// slots keep their layout text.
			List<TextView> textviews = new ArrayList<TextView>();

			TextView prize1 = dialogPrizesLayout.findViewById(R.id.tv_p1);
			TextView prize2 = dialogPrizesLayout.findViewById(R.id.tv_p2);
			TextView prize3 = dialogPrizesLayout.findViewById(R.id.tv_p3);
			TextView prize4 = dialogPrizesLayout.findViewById(R.id.tv_p4);
			TextView prize5 = dialogPrizesLayout.findViewById(R.id.tv_p5);

			textviews.add(prize1);
			textviews.add(prize2);
			textviews.add(prize3);
			textviews.add(prize4);
			textviews.add(prize5);

			Double totalLeft = prizepool;

			// The first prize takes whatever is left after rounding the others
			for(int i = prizesList.size()-1; i >= 0; i--) {

				// Ids 1 to 4 format with mf as updatePrizepool left it, a locale currency format.
				// Other ids get plain digits plus the suffix from currencyArray[currencyId-1]. So mf
				// must have been set before this dialog opens.
				if(currencyId<=4) {

					if(i==0) {

						textviews.get(i).setText(mf.format(totalLeft));

					} else {

						// Each prize is rounded to cents. A pool of 101 with structure 4 gives
						// 8.22, 10.47, 17.96 and 26.94, so first place shows 101 − 63.59 = 37.41
						// and the shown prizes add up to the pool.
						Double roundedPrize = Math.round(prizesList.get(i)*100.0)/
						100.0;

						textviews.get(i).setText(mf.format(roundedPrize));
						totalLeft = totalLeft - roundedPrize;

					}

				} else {

					if(i==0) {

						// Same rounding as above, with the currency label from currencyArray added
						// after each amount.
						textviews.get(i).setText(String.format("%s %s", mf.format(totalLeft), currencyArray[currencyId-1]));

					} else {

						Double roundedPrize = Math.round(prizesList.get(i)*100.0)/
						100.0;
						
						totalLeft = totalLeft - roundedPrize;

						textviews.get(i).setText(String.format("%s %s", mf.format(roundedPrize), currencyArray[currencyId-1]));
					}
				}
			}

			prizesDialog.create();
			prizesDialog.show();
			break;

		}
	}

	// Confirm exit on the back key
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key opens a confirmation dialog: Yes finishes the activity and Cancel closes
		// the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder alertbox = new AlertDialog.Builder(Game.this, AlertDialog.THEME_HOLO_DARK);
			alertbox.setTitle(R.string.exit_prompt);
			alertbox.setPositiveButton(R.string.yes,	new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {

					finish();
				}
			});

			alertbox.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {

				}
			});

			alertbox.show();
			// consume the key so the activity only closes when the user confirms
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}



	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Only while stopped does dragging set the remaining time. With blindTime 15 and progress
		// 120, timeleft is (900 − 120) × 1000 = 780000 ms, shown as "13:00". The timer's own
		// setProgress calls also arrive here while running and are ignored.
		if(timerHasStarted == false) {

			timeleft = ((blindTime*60)-progress)*1000;

			long minutesprog = TimeUnit.MILLISECONDS.toMinutes(timeleft);
			long secondsprog = TimeUnit.MILLISECONDS.toSeconds(timeleft)
					- TimeUnit.MINUTES.toSeconds(minutesprog);
			String timeString = String.format("%02d:%02d", minutesprog,
					secondsprog);
			tvTime.setText(timeString);
		}				

	}

	/**
	 * Empty bodies satisfy the listener interface; only progress changes matter.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	// Save data
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The setup values are saved under the same keys the intent extras use, so rePopulate
		// reads them the same way getViews does.
		outState.putInt("entrants", entrants);
		outState.putInt("structure", structureId);
		outState.putBoolean("rebuys", rebuysEnabled);
		outState.putBoolean("addons", addonsEnabled);
		outState.putDouble("buyin", buyin);
		outState.putInt("stack", stack);
		outState.putInt("blindindex", blindId);
		outState.putInt("blindtime", blindTime);
		outState.putInt("numberOfRebuys", numberOfRebuys);
		outState.putInt("numberOfAddons", numberOfAddons);
		// The level index is derived from the shown blinds text, the same way levelUp finds it.
		String leveltxt = tvBlinds.getText().toString();
		int levelId = Arrays.asList(selectedBlinds).indexOf(leveltxt);
		outState.putInt("blindIndex", levelId);
		outState.putInt("playersLeft", playersleft);
		outState.putLong("timeleft", timeleft);
		outState.putBoolean("timerHasStarted", timerHasStarted);

		super.onSaveInstanceState(outState);
	}

	// Level countdown timer
	public class cdTimer extends CountDownTimer {

		/**
		 * Each tick comes one interval (1000 ms) apart, and onFinish runs when millisInFuture has
		 * elapsed.
		 */
		public cdTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			// levelUp moves on and restarts the clock when a later level exists. At the last level
			// it only shows a toast. The level-end clip then plays in either case.
			levelUp();
			endSound();
			soundHasPlayed = false;

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Stored on every tick so pause, resume and the saved bundle continue from here.
			timeleft = millisUntilFinished;

			// For example, 754321 ms gives 12 minutes and 754 − 720 = 34 seconds, shown as
			// "12:34".
			long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
			long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
					- TimeUnit.MINUTES.toSeconds(minutes);

			final String stringTime = String.format("%02d:%02d", minutes,
					seconds);
			tvTime.setText(stringTime);

			// Elapsed seconds: a 15-minute level at 754 s left puts the bar at 146.
			pb.setProgress((blindTime*60)-(int) (timeleft/1000));

			// 1 minute remaining sound
			if (timeleft <= 60000 && soundHasPlayed == false) {

				// run() is called directly, so the clip code runs at once on the timer callback's
				// thread; the Runnable only groups the code. soundHasPlayed is set afterwards so
				// the alert plays once per level.
				new Runnable() {

					public void run() {

						playSound();
					}

					public void playSound() {

						if (soundEnabled) {
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
									mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
						}

						// The clip is always created and is released at once when sound is off;
						// when it is on, its completion handler restores originalVolume.
						mp = MediaPlayer.create(getBaseContext(),
								R.raw.minutealert);
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

						if (soundEnabled) {
							mp.start();
						} else {
							mp.release();
						}

						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {
								mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume, 0);
								mp.release();
							}
						});
					}
				}.run();
				soundHasPlayed = true;
			}

			// last 5 seconds countdown - emulate actual timer
			if (timeleft /1000 < 6) {
				// timeleft / 1000 < 6 holds for every tick below 6000 ms, so each of those ticks
				// starts a new beep clip. The music stream stays at maximum until the level-end
				// clip in endSound restores originalVolume, or timerReset does for a level changed
				// by hand.
				if (soundEnabled) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
							mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				}
				new Runnable() {

					public void run() {
						playBeep();
					}

					public void playBeep() {

						// Each qualifying tick creates its own player for the beep clip and
						// releases it on completion.
						mp = MediaPlayer.create(getBaseContext(), R.raw.beeps);
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

						if (soundEnabled) {
							mp.start();
						} else {
							mp.release();
						}

						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {

								mp.release();
							}
						});

					}

				}.run();	
			}

		}
	}
}
