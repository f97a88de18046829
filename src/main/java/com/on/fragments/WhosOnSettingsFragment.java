/*
 * Screen for editing the who-is-on search filters: whether to show everyone, a minimum and maximum
 * age, and a set of countries. Each resume reloads the account info from the API into the widgets
 * and keeps the result in original. The save button, or the Save choice of the back-press prompt,
 * writes the widget values back and closes the screen. Country codes live in selectedCountryCodes
 * and are edited through a checklist dialog; an empty list stands for all countries. On back, the
 * current values are compared with original so the user is asked to save only when something
 * differs.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.on.adapters.CheckableDialogOptionsAdapter;
import com.on.android.App;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.api.API;
import com.on.api.request.AccountInfoRequest;
import com.on.api.result.AccountInfoResult;
import com.on.utils.Event;
import com.on.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class WhosOnSettingsFragment extends BaseFragment {
  private Switch showEveryone;
  private Spinner startAge;
  private Spinner endAge;
  private TextView selectCountries;
  private TextView countriesText;
  private Button saveButton;
  /**
   * Empty means every country; refresh and the dialog's Save either refill or replace this list.
   */
  private ArrayList<String> selectedCountryCodes = new ArrayList<>();
  /**
   * True when the dialog's select button will check every box on its next tap, false when it will
   * uncheck them; it drives the button label as well.
   */
  private boolean selectAll = false;
  /**
   * Account info from the last successful refresh; promptIfNeeded compares the widgets against it,
   * so it has to be loaded before back is handled.
   */
  private AccountInfoResult original;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setShowNavbar(false);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.whos_on_settings, container, false);

    showEveryone = (Switch) findViewById(R.id.show_everyone);
    startAge = (Spinner) findViewById(R.id.start_age);
    endAge = (Spinner) findViewById(R.id.end_age);

    // Create the spinner options for age
    ArrayAdapter<CharSequence> ageAdapter = Configuration.getConfigAdapter(activity, "age");
    // One adapter serves both spinners, so both list the same configured age values and a position
    // means the same key in each.
    startAge.setAdapter(ageAdapter);
    endAge.setAdapter(ageAdapter);

    // Setup externally managed popup window for country selection
    selectCountries = (TextView) findViewById(R.id.select_countries_text);
    countriesText = (TextView) findViewById(R.id.countries_text);
    View.OnClickListener countriesOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCountriesPopup();
      }
    };
    // Tapping either the label or the current country text opens the same dialog.
    selectCountries.setOnClickListener(countriesOnClickListener);
    countriesText.setOnClickListener(countriesOnClickListener);
    
    // Add a listener for the save button
    saveButton = (Button) findViewById(R.id.save);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();
      }
    });
    
    return view;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Reloading on every resume replaces any unsaved widget changes with the server's values.
    refresh();
  }
  
  @Override
  public String getTitle() {
    return getString(R.string.filters);
  }
  
  public void refresh() {
    showPopupLoading();
    // Cleared before the request so codes from an earlier load cannot linger when the response has
    // no country list.
    selectedCountryCodes.clear();

    App.api.getAccountInfo(new API.APICallback<AccountInfoResult>() {
      @Override
      public void gotAPI(AccountInfoResult apiResult) {
        hideLoading();
        original = apiResult;

        // Set people to show
        showEveryone.setChecked(apiResult.search_social == Configuration.YesNo.Y);

        // Set age range
        startAge.setSelection(Configuration.positionOfKey("age", apiResult.search_age_min + ""));
        // Ages arrive as numbers and are turned into strings to find their position among the age
        // config keys; for example, 25 is looked up as "25".
        endAge.setSelection(Configuration.positionOfKey("age", apiResult.search_age_max + ""));

        // Set countries
        if(apiResult.search_countries != null) {
          selectedCountryCodes.clear();
          selectedCountryCodes.addAll(apiResult.search_countries);
        }
        // Runs even when no countries came back, so the text falls back to the all-countries
        // message.
        setSelectedCountriesText();
      }
  
      @Override
      public void requestFailed() {
        hideLoading();
        // Without profile data the screen cannot be filled, so confirming this error closes it.
        new AlertDialog.Builder(activity)
          .setTitle("Error")
          .setMessage("We were unable to fetch your profile data, check your internet connection and try again.")
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
               finish();
             }
          })
          .create()
          .show();
      }
    });
  }
  
  public void save() {
    showPopupLoading();
    
    // Builds the same four fields as promptIfNeeded; keep the two in step so the change check
    // matches what save sends.
    AccountInfoRequest req = new AccountInfoRequest();
    // Add values to be saved
    req.put("search_social", showEveryone.isChecked() ? "Y" : "N");
    req.put("search_age_min", (String) startAge.getSelectedItem());
    req.put("search_age_max", (String) endAge.getSelectedItem());
    req.put("search_countries", Util.join(selectedCountryCodes));
    
    App.api.setAccountInfo(req, new API.APICallback<AccountInfoResult>() {
      @Override
      public void gotAPI(AccountInfoResult apiResult) {
        hideLoading();
        // Closes only on success, then posts WhosOnRefresh so bus subscribers can reload with the
        // new filters.
        finish();
        App.bus.post(new Event.WhosOnRefresh());
      }
      
      @Override
      public void requestFailed() {
        hideLoading();
        // On failure the screen stays open and the user's edits remain in the widgets.
        toast("Saving settings failed");
      }
    });
  }
  
  private void showCountriesPopup() {
    // Determine if the list should start all selected or none
    selectAll = selectedCountryCodes.size() != 0;

    // Build the list of countries
    final List<Configuration.ConfigurationSetting> options = Configuration.getConfig("countries");
    // With no countries config, no dialog opens.
    if(options != null) {

      // Determine which countries should be checked by default
      final boolean selectedList[] = new boolean[options.size()];
      // An empty selection stands for all countries, so every box starts checked; otherwise only
      // saved codes are checked. With two saved codes the dialog opens with just those two
      // checked, selectAll true and the button reading Select All.
      for(int i = 0; i < options.size(); i++) {
        Configuration.ConfigurationSetting option = options.get(i);
        selectedList[i] = selectedCountryCodes.size() == 0 || selectedCountryCodes.contains(option.key);
      }

      // Create the view
      View view = View.inflate(activity, R.layout.search_settings_dialog, null);
      ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.choose_countries));
      final Button selectAllBox = (Button) view.findViewById(R.id.select_all);
      final CheckableDialogOptionsAdapter adapter =
        new CheckableDialogOptionsAdapter(activity, options, selectedList);
      ListView list = (ListView) view.findViewById(R.id.list);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Toggles the tapped row, then shows Select None only when every row is checked.
          adapter.setChecked(position, !adapter.getChecked(position));
          selectAll = !adapter.areAllChecked();
          selectAllBox.setText(selectAll ? "Select All" : "Select None");
        }
      });
      list.setAdapter(adapter);
      selectAllBox.setText(selectAll ? "Select All" : "Select None");
      selectAllBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Applies the pending action to all rows, then flips it so the next tap does the
          // opposite.
          adapter.setAllChecked(selectAll);
          selectAll = !selectAll;
          selectAllBox.setText(selectAll ? "Select All" : "Select None");
        }
      });

      // Create the dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setView(view);
      // Add user defined button and listeners
      builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Get the selected options
          selectedCountryCodes = adapter.getCheckedKeys();
          
          // If all are selected, clear the list so that it means all countries
          if(selectedCountryCodes.size() == options.size()) {
            // Saving with every box checked stores an empty list, which means all countries;
            // unchecking every box also leaves an empty list and is displayed as all countries.
            selectedCountryCodes.clear();
          }
          
          // Only the local list changes here; nothing reaches the server until save runs.
          setSelectedCountriesText();
        }
      });

      // Display and show the dialog
      AlertDialog dialog = builder.create();
      // The layout carries its own title view, so the dialog's title bar is removed.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.show();
    }
  }
  
  private void setSelectedCountriesText() {
    ArrayList<String> countries = new ArrayList<>();

    for(String code : selectedCountryCodes) {
      // Each code is shown by its configured display name.
      countries.add(Configuration.getDisplay("countries", code));
    }

    // An empty list shows the all-countries string instead of a blank.
    countriesText.setText(selectedCountryCodes.size() > 0 ? Util.join(countries) :
      getString(R.string.showing_all_countries));
  }
  
  private void promptIfNeeded() {
    boolean prompt = false;
    
    AccountInfoRequest req = new AccountInfoRequest();
    // Add values to be saved
    req.put("search_social", showEveryone.isChecked() ? "Y" : "N");
    req.put("search_age_min", (String) startAge.getSelectedItem());
    req.put("search_age_max", (String) endAge.getSelectedItem());
    req.put("search_countries", Util.join(selectedCountryCodes));
    
    // Each field is checked against original, and any single difference is enough to trigger the
    // save prompt.
    if(!req.get("search_social").equals(original.search_social.toString())) prompt = true;
    if(!req.get("search_age_min").equals(original.search_age_min   )) prompt = true;
    if(!req.get("search_age_max").equals(original.search_age_max   )) prompt = true;
    if(!req.get("search_countries").equals(Util.join(original.search_countries))) prompt = true;
    
    if(prompt) {
      promptForSave();
    } else {
      finish();
    }
  }
  
  private void promptForSave() {
    new AlertDialog.Builder(activity)
      .setTitle(R.string.save_changes)
      .setMessage(R.string.unsaved_changed_will_be_lost)
      .setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Leaves without sending the changes.
          finish();
        }
      })
      .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Save closes the screen only if the request succeeds; on failure the user stays here.
          save();
        }
      })
      .create()
      .show();
  }
  
  @Override
  public boolean handleBackButton() {
    // Returning true consumes the back press; the screen closes only through finish, either in
    // promptIfNeeded or from the prompt.
    promptIfNeeded();
    return true;
  }
}
