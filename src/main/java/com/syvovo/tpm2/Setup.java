/*
 * Collects the settings for a poker-style tournament (entrants, payout structure, buy-in, rebuys
 * and add-ons, starting stack, blind structure and blind-level time) and hands them to the Game
 * activity. The spinner and seek-bar listeners keep fields such as numberEntrants, buyin, stack,
 * structureIndex and blindTime in step with the screen, and dialogs let the user enter a custom
 * value. The next action in the action bar runs getSetup to pack those fields into two bundles,
 * checks that the entrant count and extras fit the chosen structure, and only then starts Game.
 * getPreferences must run before initialize because initialize parses the currency it loads, and
 * onResume runs it again to refresh the currency label.
 */
package com.syvovo.tpm2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds all tournament settings as fields written by UI listeners and read when the user presses
 * next; nothing is persisted here apart from the currency read from shared preferences.
 */
public class Setup extends AppCompatActivity {

    private CheckBox rebuys, addons;
    private TextView currencyTextView;
    private SeekBar seekBar;
    private TextView tvTime;
    /**
     * Blind-level length as shown on the label: always seek-bar progress plus 2, so the 0..32 bar
     * range gives 2..34.
     */
    private int blindTime;
    private Spinner sp_blinds;
    private Spinner spinnerBuyIn;
    private Spinner spinnerStack;
    private Spinner spinnerStructure;
    private Spinner spinnerPlayers;
    private Double buyin;
    /**
     * True only while payout structure position 6 is selected; it then requires exactly 6 entrants
     * and no rebuys or add-ons.
     */
    private Boolean don6;
    /**
     * True only while payout structure position 7 is selected; it then requires exactly 10
     * entrants and no rebuys or add-ons.
     */
    private Boolean don10;
    /**
     * Preset choices map to 2, 6, 9 or 10; the custom dialog can store any value above 1 that fits
     * in two digits.
     */
    private Integer numberEntrants;
    private Integer stack;
    /**
     * Position in the payout-structure spinner, set only by its selection listener and compared
     * against 1..5 when validating.
     */
    private Integer structureIndex;
    private String[] stackArray;
    /**
     * Currency labels; the stored preference is a 1-based index into this array.
     */
    private String[] currencyArray;
    private String[] playersArray;
    private String currency;
    /**
     * Buy-in labels rewritten to use the locale's decimal separator, so they can be matched
     * against decimalFormat output when an earlier choice has to be restored.
     */
    private String[] buyinItems;
    private char decimalSeparator;
    private DecimalFormat decimalFormat;
    private NumberFormat numberFormat;
    private Bundle setupOne;
    private Bundle setupTwo;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // used to keep screen always on
        Window window = this.getWindow();
        // The flag is set on the window before super.onCreate and before the content view is
        // inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        // Must come before initialize, which parses the currency field this call loads; on this
        // first call currencyTextView is still null, so the label is set later in initialize.
        getPreferences();
        initialize();

    }


    /**
     * Loads locale number formatting and the currency preference, and updates the currency label
     * once that view has been found.
     */
    private void getPreferences() {
        // get currency and decimal separator
        decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        // Parses user input in the device locale, so in a comma locale "2,5" is read as 2.5.
        numberFormat = NumberFormat.getInstance();
        // A fixed two-decimal pattern, so a buy-in of 1.0 formats as "1.00" (or "1,00" where the
        // default locale uses a comma), the same form the buy-in labels are checked against.
        decimalFormat = new DecimalFormat("0.00");
        decimalFormat.getDecimalFormatSymbols().setDecimalSeparator(decimalSeparator);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The preference holds a 1-based index as a string; the default "1" selects the first
        // currency label.
        currency = sharedPreferences.getString("currencykey", "1");
        if (currencyTextView != null) {
            currencyTextView.setText(currencyArray[Integer.parseInt(currency) - 1]);
        }
    }



    /**
     * Binds the views, loads the string arrays, installs one listener per spinner and the seek
     * bar, then sets initial selections together with their field values.
     */
    @SuppressWarnings("null")
    private void initialize() {

        // initialize view elements and variables
        spinnerPlayers = findViewById(R.id.spinnerPlayers);
        spinnerStructure = findViewById(R.id.spinnerStructure);
        spinnerBuyIn = findViewById(R.id.spinnerBuyIn);
        currencyTextView = findViewById(R.id.tvCurrency);
        rebuys = findViewById(R.id.checkBoxRebuys);
        addons = findViewById(R.id.checkBoxAddons);
        don6 = false;
        don10 = false;
        currencyArray = getResources().getStringArray(R.array.currency_array);
        // Converts the 1-based preference to a 0-based array index, e.g. "2" shows
        // currencyArray[1].
        currencyTextView.setText(currencyArray[Integer.parseInt(currency)-1]);
        spinnerStack = findViewById(R.id.sp_stack);
        sp_blinds = findViewById(R.id.sp_blinds);
        stackArray = getResources().getStringArray(R.array.stack_array);
        String[] structArray = getResources().getStringArray(R.array.structure_array);
        playersArray = getResources().getStringArray(R.array.players_array);
        buyinItems = getResources().getStringArray(R.array.buy_ins_array);
        // Only the first label is tested: if it lacks the locale separator, every '.' in every
        // label is replaced, so "2.50" becomes "2,50" in a comma locale.
        if (!buyinItems[0].contains(Character.toString(decimalSeparator))) {
            for (int i=0; i<buyinItems.length; i++) {
                buyinItems[i] = buyinItems[i].replace(".", Character.toString(decimalSeparator));
            }
        }
        tvTime = findViewById(R.id.tv_time);
        seekBar = findViewById(R.id.sb_blindtime);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Shows the offset value on the label, e.g. progress 10 displays "00:12" and
                // stores 12.
                tvTime.setText(String.format(Locale.getDefault(), "00:%02d", progress+2));
                blindTime = progress+2;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });

        ArrayAdapter<String> adapterPlayers =
                new ArrayAdapter<>(this, R.layout.spinner_style, getResources().getStringArray(R.array.players_array));
        adapterPlayers.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerPlayers.setAdapter(adapterPlayers);

        ArrayAdapter<String> adapterStructure =
                new ArrayAdapter<>(this, R.layout.spinner_style, getResources().getStringArray(R.array.places_paid));
        adapterStructure.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerStructure.setAdapter(adapterStructure);

        ArrayAdapter<String> adapterBuyIn =
                new ArrayAdapter<>(this, R.layout.spinner_style, getResources().getStringArray(R.array.buy_ins_array));
        adapterBuyIn.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerBuyIn.setAdapter(adapterBuyIn);

        ArrayAdapter<String> adapterStack = new ArrayAdapter<>(this, R.layout.spinner_style, stackArray);
        adapterStack.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerStack.setAdapter(adapterStack);


        ArrayAdapter<String> adapterBlinds =
                new ArrayAdapter<>(this, R.layout.spinner_style, structArray);
        adapterBlinds.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        sp_blinds.setAdapter(adapterBlinds);


        // With max 32 and start 10, the bar covers 2..34 and starts at 12, so blindTime is given
        // that same value directly.
        int maxTime = 32;
        int startTime = 10;
        seekBar.setMax(maxTime);
        seekBar.setProgress(startTime);
        blindTime = 12;

        spinnerStructure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Kept for the entrant-count checks in onOptionsItemSelected.
                structureIndex = position;

                // Positions 6 and 7 force the players spinner to the index whose preset is 6 or 10
                // entrants; that selection fires the players listener, which updates
                // numberEntrants.
                if (position == 6) {
                    spinnerPlayers.setSelection(1);
                    don6 = true;
                    don10 = false;
                } else {
                    if (position == 7) {
                        spinnerPlayers.setSelection(3);
                        don10 = true;
                        don6 = false;
                    } else {
                        don6 = false;
                        don10 = false;
                    }
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the same default position that initialize selects.
                spinnerStructure.setSelection(2);
            }
        });

        spinnerPlayers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0..3 are fixed counts, 4 opens a dialog for a custom count and any
                // other position stores 0.
                switch (position) {
                    case 0: {
                        numberEntrants = 2;
                        break;
                    }
                    case 1: {
                        numberEntrants = 6;
                        break;
                    }
                    case 2: {
                        numberEntrants = 9;
                        break;
                    }
                    case 3: {
                        numberEntrants = 10;
                        break;
                    }
                    case 4: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Setup.this, AlertDialog.THEME_HOLO_DARK);
                        builder.setTitle(R.string.pl_custom_title);
                        final EditText input = new EditText(Setup.this);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // At most two digits, so a custom count ranges from 2 to 99 once the
                        // "greater than 1" check is applied.
                        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                        builder.setView(input);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();

                                try {
                                    Integer tempEntrants = numberFormat.parse(value).intValue();
                                    // Accepted values are stored, and the spinner stays on the
                                    // custom row with its shown text replaced by the typed number.
                                    if (tempEntrants > 1) {
                                        numberEntrants = tempEntrants;
                                        ((TextView)spinnerPlayers.getSelectedView()).setText(input.getText());

                                    } else {
                                        // Rejected input (0 or 1) restores the previous count: if
                                        // it matches a preset label, that row is reselected, e.g.
                                        // 9 finds "9"; otherwise the earlier count was custom, so
                                        // the custom row's text is set back to it.
                                        int index = Arrays.asList(playersArray).indexOf(String.valueOf(numberEntrants));
                                        if (index != -1) {
                                            spinnerPlayers.setSelection(index,true);
                                        } else {
                                            ((TextView)spinnerPlayers.getSelectedView()).setText(String.valueOf(numberEntrants));
                                        }

                                    }
                                } catch (ParseException e) {
                                    // An empty or non-numeric entry makes parse throw, and the
                                    // same restore of the previous count runs.
                                    Log.e("Invalid", "ERROR PARSING VALUE");
                                    int index = Arrays.asList(playersArray).indexOf(String.valueOf(numberEntrants));
                                    if (index != -1) {
                                        spinnerPlayers.setSelection(index,true);
                                    } else {
                                        ((TextView)spinnerPlayers.getSelectedView()).setText(String.valueOf(numberEntrants));
                                    }

                                }

                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel leaves numberEntrants unchanged and only brings the
                                // spinner display back in line with it.
                                int index = Arrays.asList(playersArray).indexOf(Integer.toString(numberEntrants));
                                if (index != -1) {
                                    spinnerPlayers.setSelection(index,true);
                                } else {
                                    ((TextView)spinnerPlayers.getSelectedView()).setText(numberFormat.format(numberEntrants));
                                }
                            }
                        });

                        builder.show();
                        break;
                    }
                    default:
                        // Any position outside the five handled ones leaves 0 entrants.
                        numberEntrants = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the 9-entrant default that initialize also uses.
                spinnerPlayers.setSelection(2);
            }
        });


        spinnerBuyIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0..3 are fixed amounts, 4 opens a custom-amount dialog and any other
                // position stores 0.
                switch (position) {
                    case 0: {
                        buyin = 0.50;
                        break;
                    }
                    case 1: {
                        buyin = 1.0;
                        break;
                    }
                    case 2: {
                        buyin = 2.50;
                        break;
                    }
                    case 3: {
                        buyin = 5.0;
                        break;
                    }
                    case 4: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Setup.this, AlertDialog.THEME_HOLO_DARK);
                        builder.setTitle(R.string.bi_custom_title);
                        final EditText input = new EditText(Setup.this);
                        // Decimal input is allowed, but the key listener limits typing to digits
                        // plus the locale's own separator, and the length filter to six
                        // characters.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                        input.setKeyListener(DigitsKeyListener.getInstance("0123456789"+decimalSeparator));

                        builder.setView(input);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();

                                try {
                                    // Parsed with the locale number format, so the typed separator
                                    // must match the locale.
                                    Double tempBuyIn = numberFormat.parse(value).doubleValue();
                                    // Only positive amounts are accepted.
                                    if (tempBuyIn > 0) {
                                        // Rounds to cents, e.g. 3.456 → round(345.6) = 346 → 3.46,
                                        // and shows it in two-decimal form on the custom row.
                                        buyin = Math.round(tempBuyIn * 100.0) / 100.0;
                                        ((TextView)spinnerBuyIn.getSelectedView()).setText(decimalFormat.format(buyin));

                                    } else {
                                        // Zero restores the previous buy-in by matching its
                                        // two-decimal text against the localized labels, e.g. 1.0
                                        // → "1.00"; if nothing matches, the earlier amount was
                                        // custom, so it is written back onto the selected row.
                                        int index = Arrays.asList(buyinItems).indexOf(decimalFormat.format(buyin));
                                        if (index != -1) {
                                            spinnerBuyIn.setSelection(index, true);
                                        } else {
                                            ((TextView)spinnerBuyIn.getSelectedView()).setText(decimalFormat.format(buyin));
                                        }
                                    }
                                } catch (Exception e) {
                                    // The broad catch also covers a ParseException from empty
                                    // input; the same restore as for zero follows.
                                    Log.e("INVALID", "Invalid amount");
                                    e.printStackTrace();
                                    int index = Arrays.asList(buyinItems).indexOf(decimalFormat.format(buyin));
                                    if (index != -1) {
                                        spinnerBuyIn.setSelection(index, true);
                                    } else {
                                        ((TextView)spinnerBuyIn.getSelectedView()).setText(decimalFormat.format(buyin));
                                    }
                                }
                            }
                        });

                        // cancel item selection and keep original
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel keeps the earlier buy-in and reselects its label, or
                                // shows it on the custom row if it was custom.
                                int index = Arrays.asList(buyinItems).indexOf(decimalFormat.format(buyin));
                                if (index != -1) {
                                    spinnerBuyIn.setSelection(index,true);
                                } else {
                                    ((TextView)spinnerBuyIn.getSelectedView()).setText(decimalFormat.format(buyin));
                                }
                            }
                        });
                        builder.show();
                        break;
                    }
                    default:
                        // Any position outside the five handled ones leaves a buy-in of 0.
                        buyin = 0.0;

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the 1.0 default chosen in initialize.
                spinnerBuyIn.setSelection(1);

            }
        });


        spinnerStack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0..4 are fixed stacks and 5 opens a custom dialog; other positions
                // leave stack unchanged.
                switch (position) {
                    case 0: {
                        stack = 1000;
                        break;
                    }
                    case 1: {
                        stack = 1500;
                        break;
                    }
                    case 2: {
                        stack = 2000;
                        break;
                    }
                    case 3: {
                        stack = 5000;
                        break;
                    }
                    case 4: {
                        stack = 10000;
                        break;
                    }
                    case 5: {
                        System.out.println("Called dialog");
                        AlertDialog.Builder builder = new AlertDialog.Builder(Setup.this, AlertDialog.THEME_HOLO_DARK);
                        builder.setTitle(R.string.stack_custom_title);
                        final EditText input = new EditText(Setup.this);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Up to six digits, so a custom stack can be as large as 999999.
                        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                        builder.setView(input);
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();

                                try {
                                    Integer tempStack = numberFormat.parse(value).intValue();
                                    // Only positive stacks are accepted; the spinner's custom row
                                    // then shows the typed text.
                                    if (tempStack > 0) {
                                        stack = tempStack;
                                        ((TextView)spinnerStack.getSelectedView()).setText(input.getText());

                                    } else {
                                        // On 0, the previous stack's plain integer text (e.g.
                                        // "1500") is looked up in stackArray; a miss means the
                                        // earlier stack was custom, and it is shown in locale
                                        // format on the selected row.
                                        int index = Arrays.asList(stackArray).indexOf(Integer.toString(stack));
                                        System.out.println("SETTING SELECTION TO PREVIOUS AT INDEX "+index);
                                        if (index != -1) {
                                            spinnerStack.setSelection(index,true);
                                        } else {
                                            ((TextView)spinnerStack.getSelectedView()).setText(numberFormat.format(stack));
                                        }
                                    }
                                } catch (Exception e) {
                                    // Parse failures, such as an empty field, restore the previous
                                    // stack the same way.
                                    Log.e("ERROR", "ERROR PARSING STACK");
                                    e.printStackTrace();
                                    int index = Arrays.asList(stackArray).indexOf(Integer.toString(stack));
                                    System.out.println("SETTING SELECTION TO PREVIOUS AT INDEX "+index);

                                    if (index != -1) {
                                        spinnerStack.setSelection(index,true);
                                    } else {
                                        ((TextView)spinnerStack.getSelectedView()).setText(numberFormat.format(stack));
                                    }
                                }

                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel keeps the previous stack and only resyncs the display.
                                int index = Arrays.asList(stackArray).indexOf(Integer.toString(stack));
                                if (index != -1) {
                                    spinnerStack.setSelection(index,true);
                                } else {
                                    ((TextView)spinnerStack.getSelectedView()).setText(numberFormat.format(stack));
                                }
                            }
                        });
                        builder.show();
                        break;
                    }
                    default:
                        // do nothing
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the 1500 default chosen in initialize.
                spinnerStack.setSelection(1);
            }
        });



        // Each preset selection is paired with a direct assignment of the field it stands for, so
        // the fields hold valid values even before the selection listeners first run; players
        // index 2 is 9, buy-in index 1 is 1.0 and stack index 1 is 1500.
        spinnerPlayers.setSelection(2);
        numberEntrants = 9;
        spinnerStructure.setSelection(2);
        spinnerBuyIn.setSelection(1);
        buyin = 1.0;
        spinnerStack.setSelection(1);
        stack = 1500;
        spinnerStructure.setSelection(2);
    }





    // method is used to create Bundles, which are important as they are communicated across activities
    private void getSetup() {
        setupOne = new Bundle();
        setupOne.putInt("entrants", numberEntrants);
        // Read straight from the spinner, unlike the validation, which uses structureIndex from
        // the listener.
        setupOne.putInt("structure", spinnerStructure.getSelectedItemPosition());
        setupOne.putDouble("buyin", buyin);
        setupOne.putBoolean("rebuys", rebuys.isChecked());
        setupOne.putBoolean("addons", addons.isChecked());

        int blindIndex = sp_blinds.getSelectedItemPosition();
        // Recomputed from the bar itself, giving the same progress-plus-2 value the listener
        // keeps.
        blindTime =  seekBar.getProgress()+2;

        setupTwo = new Bundle();
        setupTwo.putInt("stack", stack);
        setupTwo.putInt("blindindex", blindIndex);
        setupTwo.putInt("blindtime", blindTime);

    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.action_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items; anything else goes to the superclass.
        switch (item.getItemId()) {

            case R.id.ab_prefs:
                // Opens the preferences screen by intent action; onResume picks up any currency
                // change made there.
                Intent prefsIntent = new Intent("com.syvovo.tpm2.PREFS");
                startActivity(prefsIntent);
                break;

            case R.id.ab_next:
                // Bundles are built before validation, but they are only used when every check
                // below passes.
                getSetup();
                // Checks run in order and only the first failure shows a toast; the Game screen
                // starts only when none applies. For example, structure 2 with 6 entrants shows
                // the minimum-seven message.
                if ((structureIndex == 1) && (numberEntrants < 4)) {
                    Toast.makeText(getApplicationContext(), R.string.min4pl, Toast.LENGTH_SHORT).show();
                } else if ((structureIndex == 2) && (numberEntrants < 7)) {
                    Toast.makeText(getApplicationContext(), R.string.min7pl, Toast.LENGTH_SHORT).show();
                } else if ((structureIndex == 3) && (numberEntrants < 10)) {
                    Toast.makeText(getApplicationContext(), R.string.min10pl, Toast.LENGTH_SHORT).show();
                } else if ((structureIndex == 4) && (numberEntrants < 18)) {
                    Toast.makeText(getApplicationContext(), R.string.min18pl, Toast.LENGTH_SHORT).show();
                    // Only this check also resets the players spinner, to the 9-entrant default.
                    spinnerPlayers.setSelection(2);
                } else if ((structureIndex == 5) && (numberEntrants < 4)) {
                    Toast.makeText(getApplicationContext(), R.string.min4pl, Toast.LENGTH_SHORT).show();
                } else if (don6 && (numberEntrants != 6)) {
                    Toast.makeText(getApplicationContext(), R.string.must6pl, Toast.LENGTH_SHORT).show();
                } else if (don10 && (numberEntrants != 10)) {
                    Toast.makeText(getApplicationContext(), R.string.must10pl, Toast.LENGTH_SHORT).show();
                } else if (don6 && (rebuys.isChecked() || addons.isChecked())) {
                    Toast.makeText(getApplicationContext(), R.string.rebuyaddonerror, Toast.LENGTH_SHORT).show();
                } else if (don10 && (rebuys.isChecked() || addons.isChecked())) {
                    Toast.makeText(getApplicationContext(), R.string.rebuyaddonerror, Toast.LENGTH_SHORT).show();
                } else {
                    Intent gameIntent = new Intent(Setup.this, Game.class);
                    // Both bundles go into one extras set, so Game reads every key from the same
                    // intent.
                    gameIntent.putExtras(setupOne);
                    gameIntent.putExtras(setupTwo);
                    startActivity(gameIntent);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back opens a confirmation dialog; only the positive button finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(Setup.this, AlertDialog.THEME_HOLO_DARK);
            alertbox.setTitle(R.string.exit_prompt);
            alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Setup.this.finish();
                }
            });

            alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                // Empty handler: the button just closes the dialog and the setup screen stays
                // open.
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alertbox.show();
            // consume the key so the activity only closes when the user confirms
            return true;
        }
        // All other keys keep the default handling.
        return super.onKeyDown(keyCode, event);

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the currency preference, so returning from the preferences screen updates the
        // currency label; it also runs right after onCreate, when the label already exists.
        getPreferences();

    }


}
