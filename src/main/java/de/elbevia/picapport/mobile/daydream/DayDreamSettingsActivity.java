/*
 * Builds a settings screen for the dream slideshow. Each widget reads its starting value from
 * SharedPreference and writes every change back at once under a KEY_DREAM_ key, so there is no
 * separate save step. onCreate fills one spinner with server names from ServersTable and another
 * with sort choices from resource arrays. It then wires checkboxes that enable their matching
 * buttons or text field. The show-all checkbox overrides the filter checkboxes: while it is
 * checked they are disabled, and a filter button is enabled only when its checkbox is both checked
 * and enabled. Three buttons open number-picker dialogs that store a rating or a year and relabel
 * the button.
 */
package de.elbevia.picapport.mobile.daydream;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.elbevia.picapport.mobile.R;
import de.elbevia.picapport.mobile.customview.FontScaler;
import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;
import de.elbevia.picapport.mobile.utils.KeyValueArrayAdapter;

import java.util.List;

public class DayDreamSettingsActivity extends AppCompatActivity {


    /**
     * Aliases the activity so the anonymous listeners can hand a Context to SharedPreference
     * without spelling out DayDreamSettingsActivity.this.
     */
    private final Context ctx = this;
    /**
     * Opened in onCreate and closed in onDestroy, so it stays open for the whole life of the
     * activity.
     */
    private ServersTable serversTable;
    /**
     * Held as fields rather than locals because the dialog methods outside onCreate relabel these
     * buttons after a value is confirmed.
     */
    private Button btn_photos_newer,btn_photos_older,btn_photos_rating;
    private final SharedPreference sharedPreference = new SharedPreference();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any change it makes to the
        // configuration is in place before the views are inflated.
        FontScaler.capFontScale(this, getResources().getConfiguration());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_dream_settings);

        // Puts initial focus on the root layout rather than leaving it on a focusable child such
        // as the advanced-query field.
        findViewById(R.id.daydream_mainlayout).requestFocus();

        final Spinner spinner_servers = findViewById(R.id.daydream_spinner_servers);
        final Spinner sortSpinner = findViewById(R.id.daydream_spinner_sort);
        final CheckBox showAllCheckBox = findViewById(R.id.daydream_cb_show_all_photos);
        final CheckBox cb_rating = findViewById(R.id.daydream_cb_photos_rating) ;
        final CheckBox cb_older = findViewById(R.id.daydream_cb_photos_older) ;
        final CheckBox cb_newer = findViewById(R.id.daydream_cb_photos_newer) ;
        final CheckBox cb_advanced_query = findViewById(R.id.daydream_cb_advanced_query) ;
        final EditText editText_advanced = findViewById(R.id.daydream_editText_advanced);

        btn_photos_rating = findViewById(R.id.daydream_button_photos_rating);
        btn_photos_older = findViewById(R.id.daydream_button_photos_older);
        btn_photos_newer = findViewById(R.id.daydream_button_photos_newer);


        // onDestroy closes this table without a null check, so it relies on onCreate having
        // reached this point.
        if (serversTable == null) {
            serversTable = new ServersTable(ctx);
        }

        serversTable.open();
        List<ServerObj> servers = serversTable.getAllServers();
        // Holds one spinner entry per server, in the order getAllServers returns them; an empty
        // list gives an empty spinner, and selected stays 0.
        String[] spinnerArray = new String[servers.size()];

        // The stored value is a server name, not a numeric id: the spinner listener below writes
        // the name string from getItemAtPosition under this key.
        String selected_server = sharedPreference.readString(ctx, SharedPreference.KEY_DREAM_SELECTED_SERVER_ID,null);

        int i=0;
        int selected=0;

        // Finds the index of the stored name. If names repeat, the last match wins, and with no
        // stored value or no match the first server stays selected. Example: names A, B, C with
        // "B" stored give selected = 1.
        for (ServerObj serverObj : servers) {
            spinnerArray[i] = serverObj.getName();

            if (selected_server != null) {
                if (serverObj.getName().equals(selected_server)) selected=i;
            }

            i++;
        }

        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                spinnerArray
        );

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_servers.setAdapter(spinnerArrayAdapter);
        // Spinner reports its initial selection to the listener once it is laid out, so opening
        // the screen writes the current name back. When nothing was saved yet, this stores the
        // first server's name.
        spinner_servers.setSelection(selected);
        spinner_servers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds plain strings, so this cast yields the display name that gets
                // stored.
                String servername = (String) spinner_servers.getItemAtPosition(position);
                sharedPreference.writeString(ctx, SharedPreference.KEY_DREAM_SELECTED_SERVER_ID, servername);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Pairs the labels from sorting_values with the keys from sorting_keys by position. Both
        // arrays must have the same length and order, because the user sees the label while the
        // preference holds the key.
        KeyValueArrayAdapter sortingKeyValueAdapter = new KeyValueArrayAdapter(this,
                android.R.layout.simple_spinner_item);
        sortingKeyValueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sortingKeyValueAdapter.setEntries(getResources().getStringArray(R.array.sorting_values));
        sortingKeyValueAdapter.setEntryValues(getResources().getStringArray(R.array.sorting_keys));
        sortSpinner.setAdapter(sortingKeyValueAdapter);

        // store the selected sort key
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the key of the chosen entry is persisted, so label text can change without
                // invalidating saved settings.
                String sortkey = sortingKeyValueAdapter.getItem(position).key;
                sharedPreference.writeString(ctx, SharedPreference.KEY_DREAM_SORTING, sortkey);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });






        // sorting
        String sotingSaveKey = sharedPreference.readString(ctx, SharedPreference.KEY_DREAM_SORTING, null);
        Log.d("DREAM","selected sorting: "+sotingSaveKey);
        // With no saved key, the last entry is chosen; for example, four keys give default_index
        // 3. sorting_keys must therefore not be empty, or the index would be -1.
        if (sotingSaveKey==null){
            // set default to the last entry
            // get index
            String[] keys = getResources().getStringArray(R.array.sorting_keys);
            int default_index= keys.length-1;// maximal vorhandener Index
            sortSpinner.setSelection(default_index);
        } else {
            // A saved key that is no longer in sorting_keys matches nothing, so setSelection is
            // never called and the spinner keeps its first entry.
            int new_index = 0;
            String[] keys = getResources().getStringArray(R.array.sorting_keys);
            for (int idx=0;idx<keys.length;idx++){
                if (keys[idx].equals(sotingSaveKey)){
                    new_index = idx;
                    sortSpinner.setSelection(new_index);


                }
            }
        }


        // photo rating
        boolean rat_isChecked = sharedPreference.readBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_RATING, false);
        // Sets the button from the saved flag alone; the show-all block below recomputes it,
        // taking the checkbox's enabled state into account.
        cb_rating.setChecked(rat_isChecked);
        btn_photos_rating.setEnabled(rat_isChecked);
        // This fires only on user toggles, which can happen only while the checkbox is enabled
        // (show-all off). So enabling the button directly keeps the checked-and-enabled rule.
        cb_rating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btn_photos_rating.setEnabled(isChecked);
                sharedPreference.writeBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_RATING, isChecked);
            }
        });

        // photo Older than
        boolean older_isChecked = sharedPreference.readBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_OLDER, false);
        cb_older.setChecked(older_isChecked);
        btn_photos_older.setEnabled(older_isChecked);
        // Same pattern as the rating checkbox: the flag is saved and the older-than button follows
        // it.
        cb_older.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btn_photos_older.setEnabled(isChecked);
                sharedPreference.writeBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_OLDER, isChecked);
            }
        });

        // photo newer than
        boolean newer_isChecked = sharedPreference.readBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_NEWER, false);
        cb_newer.setChecked(newer_isChecked);
        btn_photos_newer.setEnabled(newer_isChecked);
        // Same pattern for the newer-than button; the listener is attached after setChecked, so
        // restoring the saved value writes nothing.
        cb_newer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btn_photos_newer.setEnabled(isChecked);
                sharedPreference.writeBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_NEWER, isChecked);
            }
        });

        // advanced
        boolean advanced_isChecked = sharedPreference.readBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_ADVANCED_QUERY, false);
        cb_advanced_query.setChecked(advanced_isChecked);
        // Overridden further down by the show-all block, like the three buttons.
        editText_advanced.setEnabled(advanced_isChecked);
        cb_advanced_query.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editText_advanced.setEnabled(isChecked);
                sharedPreference.writeBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_ADVANCED_QUERY, isChecked);
            }
        });
        // Defaults to an empty string, so the field starts blank when no query has been saved.
        String query_advanced = sharedPreference.readString(ctx, SharedPreference.KEY_DREAM_ADVANCED_QUERY,  "");
        // setText runs before the watcher is added, so restoring the text does not write it
        // straight back.
        editText_advanced.setText(query_advanced);
        editText_advanced.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit stores the whole current text, so the saved query always matches the
                // field.
                sharedPreference.writeString(ctx, SharedPreference.KEY_DREAM_ADVANCED_QUERY,  s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });




        /* Show all photos */
        boolean showAllPhotos = sharedPreference.readBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_SHOW_ALL, true);
        // Show-all defaults to true, so on first use every filter checkbox starts disabled.
        showAllCheckBox.setChecked(showAllPhotos);
        cb_rating.setEnabled(!showAllPhotos);
        cb_older.setEnabled(!showAllPhotos);
        cb_newer.setEnabled(!showAllPhotos);
        cb_advanced_query.setEnabled(!showAllPhotos);

        // Enables each control only if its checkbox is checked and also enabled, replacing the
        // states set from the saved flags alone. Example: rating saved as checked while show-all
        // is on leaves the rating button disabled.
        if (cb_rating.isChecked() && cb_rating.isEnabled()) {
            btn_photos_rating.setEnabled(true);
        } else {
            btn_photos_rating.setEnabled(false);
        }

        if (cb_older.isChecked() && cb_older.isEnabled()) {
            btn_photos_older.setEnabled(true);
        } else {
            btn_photos_older.setEnabled(false);
        }

        if (cb_newer.isChecked() && cb_newer.isEnabled()) {
            btn_photos_newer.setEnabled(true);
        } else {
            btn_photos_newer.setEnabled(false);
        }

        if (cb_advanced_query.isChecked() && cb_newer.isEnabled()) {
            editText_advanced.setEnabled(true);
        } else {
            editText_advanced.setEnabled(false);
        }


        // Applies the same checked-and-enabled rule on every toggle. Turning show-all off
        // re-enables the checkboxes, and each button must then follow its checkbox's saved checked
        // state.
        showAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cb_rating.setEnabled(!isChecked);
                cb_older.setEnabled(!isChecked);
                cb_newer.setEnabled(!isChecked);
                cb_advanced_query.setEnabled(!isChecked);

                if (cb_rating.isChecked() && cb_rating.isEnabled()) {
                    btn_photos_rating.setEnabled(true);
                } else {
                    btn_photos_rating.setEnabled(false);
                }

                if (cb_older.isChecked() && cb_older.isEnabled()) {
                    btn_photos_older.setEnabled(true);
                } else {
                    btn_photos_older.setEnabled(false);
                }

                if (cb_newer.isChecked() && cb_newer.isEnabled()) {
                    btn_photos_newer.setEnabled(true);
                } else {
                    btn_photos_newer.setEnabled(false);
                }

                if (cb_advanced_query.isChecked() && cb_advanced_query.isEnabled()) {
                    editText_advanced.setEnabled(true);
                } else {
                    editText_advanced.setEnabled(false);
                }


                // Saved after the views are updated; the filter flags themselves stay stored while
                // their checkboxes are disabled.
                sharedPreference.writeBool(ctx, SharedPreference.KEY_DREAM_CHECKBOX_SHOW_ALL, isChecked);
            }
        });



        /* Rating Button*/
        int rating = sharedPreference.readInt(ctx, SharedPreference.KEY_DREAM_QUERY_RATING, 5);
        // Default 5 matches the default in showNumberPickerDialog; the label shows the stored
        // value until a dialog confirms a new one.
        btn_photos_rating.setText(String.valueOf(rating));
        btn_photos_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNumberPickerDialog();
            }
        });

        /* Newer Button*/
        int jahr = sharedPreference.readInt(ctx, SharedPreference.KEY_DREAM_QUERY_DATE_NEWER_YEAR, 1990);
        // Default year 1990 is repeated in showNewerDatePickerDialog, so both defaults must change
        // together.
        btn_photos_newer.setText(String.valueOf(jahr));
        btn_photos_newer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewerDatePickerDialog();
            }
        });

        /* Older Button*/
        int jahr2 = sharedPreference.readInt(ctx, SharedPreference.KEY_DREAM_QUERY_DATE_OLDER_YEAR, 2016);
        // Default year 2016 is repeated in showOlderDatePickerDialog, so both defaults must change
        // together.
        btn_photos_older.setText(String.valueOf(jahr2));
        btn_photos_older.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOlderDatePickerDialog();
            }
        });

    }


    /**
     * Shows a picker limited to 0 through 5, seeded from the stored rating. Only OK stores the
     * value and relabels the button; Cancel leaves both unchanged.
     */
    public void showNumberPickerDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(DayDreamSettingsActivity.this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_numberpicker, null, false);
        TextView title = dialogView.findViewById(R.id.daydream_dialog_title);
        title.setText(getResources().getText(R.string.daydream_settings_rating));

        final NumberPicker np = dialogView.findViewById(R.id.daydream_numberPicker);
        // The range is set before setValue, so NumberPicker clamps the seeded rating into 0
        // through 5.
        np.setMaxValue(5);
        np.setMinValue(0);
        // Starts from the stored rating, with the same default of 5 that the button shows.
        np.setValue(sharedPreference.readInt(ctx, SharedPreference.KEY_DREAM_QUERY_RATING, 5));
        builder
                .setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both the stored rating and the label come from np.getValue(), so they
                        // cannot disagree after OK.
                        sharedPreference.writeInt(ctx, SharedPreference.KEY_DREAM_QUERY_RATING, np.getValue());
                        btn_photos_rating.setText(String.valueOf(np.getValue()));
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // show() builds and displays the dialog in one call; the dismiss listener attached
        // afterwards has an empty body.
        AlertDialog dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //Do nothing
            }
        });

    }

    /**
     * Reuses the number-picker layout for the older-than year. The range 0 through 5000 admits any
     * plausible year, and the seed uses the same 2016 default as onCreate.
     */
    public void showOlderDatePickerDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(DayDreamSettingsActivity.this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_numberpicker, null, false);
        TextView title = dialogView.findViewById(R.id.daydream_dialog_title);
        title.setText(getResources().getText(R.string.daydream_settings_fotos_lter_als));
        final NumberPicker np = dialogView.findViewById(R.id.daydream_numberPicker);
        np.setMinValue(0);
        np.setMaxValue(5000);
        np.setValue(sharedPreference.readInt(ctx, SharedPreference.KEY_DREAM_QUERY_DATE_OLDER_YEAR, 2016));
        builder
                .setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The value is read once, so the label and the stored year are guaranteed
                        // to match.
                        int value = np.getValue();
                        btn_photos_older.setText(String.valueOf(value));
                        sharedPreference.writeInt(ctx, SharedPreference.KEY_DREAM_QUERY_DATE_OLDER_YEAR, value);
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //Do nothing
            }
        });

    }

    /**
     * Mirror of showOlderDatePickerDialog for the newer-than year, seeded with the 1990 default
     * used in onCreate.
     */
    public void showNewerDatePickerDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(DayDreamSettingsActivity.this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_numberpicker, null, false);
        TextView title = dialogView.findViewById(R.id.daydream_dialog_title);
        title.setText(getResources().getText(R.string.daydream_settings_fotos_j_nger_als));
        final NumberPicker np = dialogView.findViewById(R.id.daydream_numberPicker);
        np.setMinValue(0);
        np.setMaxValue(5000);
        np.setValue(sharedPreference.readInt(ctx, SharedPreference.KEY_DREAM_QUERY_DATE_NEWER_YEAR, 1990));
        builder
                .setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int value=np.getValue();
                        btn_photos_newer.setText(String.valueOf(value));
                        sharedPreference.writeInt(ctx, SharedPreference.KEY_DREAM_QUERY_DATE_NEWER_YEAR, value);
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //Do nothing
            }
        });

    }




    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the table opened in onCreate; this needs onCreate to have created serversTable.
        serversTable.close();

    }


}
