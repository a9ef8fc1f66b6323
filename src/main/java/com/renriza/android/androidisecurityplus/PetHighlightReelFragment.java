/*
 * Lets the user set up and request a highlight reel for one device: which detections to include,
 * which background music to use, and when to generate. onCreate starts the background music and UI
 * settings retrievals and shows a progress dialog, and onViewCreated starts a status retrieval.
 * numRetrievalProcesses counts these requests so the dialog closes only after every callback has
 * arrived. The saved music name from the UI settings fills the music selector row, which opens
 * MusicSelectionFragment and gets the pick back through onMusicSelected. Generating builds a
 * Highlight from the switches and the music, sends it to HighlightsManager, and saves a changed
 * music choice back to the device's UI settings.
 */
package com.renriza.android.androidisecurityplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.renriza.android.view.TwoLineSettingsItem;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.Highlight;
import com.renriza.mobilesdk.HighlightServiceStatus;
import com.renriza.mobilesdk.HighlightUiSettings;
import com.renriza.mobilesdk.HighlightsManager;
import com.renriza.mobilesdk.ServicesManager;
import com.renriza.mobilesdk.UiSettingsForDevice;
import com.renriza.mobilesdk.UiSettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * UI for managing pet highlight reels
 */

public class PetHighlightReelFragment extends Fragment implements
        HighlightsManager.BackgroundMusicListener,
        HighlightsManager.HighlightStatusListener,
        HighlightsManager.HighlightGenerationListener,
        UiSettingsManager.UiSettingsForDeviceRetrievalListener,
        UiSettingsManager.UiSettingsForDeviceUpdateListener,
        MusicSelectionFragment.MusicSelectionListener {

    /**
     * SharedPreferences keys for the two include switches, read back in
     * processPeopleCountPreference.
     */
    public static final String PREFERENCE_KEY_INCLUDE_PETS = "inlcudePets";
    public static final String PREFERENCE_KEY_INCLUDE_PEOPLE = "inlcudePeople";

    /**
     * Bundle keys shared with MusicSelectionFragment for passing the device id and the current
     * music name.
     */
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_MUSIC_SELECTED = "musicSelected";

    /**
     * Must be implemented by the host activity, which onAttach enforces.
     */
    interface ViewHighlightReelsButtonListener {
        void onViewHighlightReelsButtonClicked();
    }


    // Navigation callback
    private ViewHighlightReelsButtonListener navigationCallback;

    private String deviceId;
    private String musicSelected;

    private ProgressDialog progressDialog;
    /**
     * Incremented once per started retrieval and decremented in dismissProgressDialog; it reaches
     * 3 on first display (two in onCreate, one in checkHighlightGenerationStatus).
     */
    private int numRetrievalProcesses = 0; // Progress dialog is dismissed only after all retrieval processes have finished


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            deviceId = args.getString(KEY_DEVICE_ID);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails at attach time with a message naming
        // the host.
        try {
            navigationCallback = (ViewHighlightReelsButtonListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ViewHighlightReelsButtonListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Both requests answer through this fragment's listener methods, and each callback calls
        // dismissProgressDialog once.
        HighlightsManager.getInstance().retrieveBackgroundMusic(this);
        UiSettingsManager.getInstance().retrieveUiSettingsForDevice(deviceId, this);
        numRetrievalProcesses += 2;

        showProgressDialog(); // Progress dialog will be dismissed after all retrieval process have finished
        // Refer to onBackgroundMusicRetrievalSucceeded()/onBackgroundMusicRetrievalFailed() and
        // onUiSettingsForDeviceRetrievalSucceeded()/onUiSettingsForDeviceRetrievalFailed()
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pet_highlight_reel_fragment, container, false);

        TwoLineSettingsItem musicSelector = (TwoLineSettingsItem) rootView.findViewById(R.id.music_selector);
        musicSelector.setTitleText(R.string.highlight_reel_music_selector_title);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        processPeopleCountPreference();

        // If the list is already cached, its success callback may have fired before the view
        // existed, so the selector is filled here; otherwise onBackgroundMusicRetrievalSucceeded
        // fills it.
        if (HighlightsManager.getInstance().getBackgroundMusicList() != null) { // Background music may already have been retrieved
            processMusicSelector();
        }

        View generateButton = view.findViewById(R.id.highlight_reel_generate_button);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateHighlightReel();
            }
        });
        View viewHighlightReelButton = view.findViewById(R.id.highlight_reel_play_button);
        viewHighlightReelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToHighlightReels();
            }
        });

        View feedbackButton = view.findViewById(R.id.highlight_reel_feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchEmailEditor();
            }
        });

        // Runs on each view creation, including after returning from the back stack, so the
        // generate button reflects a reel started in the meantime.
        checkHighlightGenerationStatus();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.highlight_reel_title);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog does not outlive its activity window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Restores both include switches from preferences and keeps at least one of them checked.
     */
    private void processPeopleCountPreference() { // To remember the state of "People Counts"

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean includePeople = pref.getBoolean(PREFERENCE_KEY_INCLUDE_PEOPLE, false); // default = false
        boolean includePets = pref.getBoolean(PREFERENCE_KEY_INCLUDE_PETS, false); // default = false

        // At least one item must be included
        if(!includePeople && !includePets) {
            // With neither saved as true, pets are checked on screen; this default is not written
            // back until a switch changes.
            includePets = true; // default = true
        }

        final CompoundButton includePeopleSwitch = (CompoundButton) getView().findViewById(R.id.highlight_include_people_switch);
        final CompoundButton includePetsSwitch = (CompoundButton) getView().findViewById(R.id.highlight_include_pets_switch);
        // Set before the listeners are attached, so restoring the state does not write
        // preferences.
        includePeopleSwitch.setChecked(includePeople);
        includePetsSwitch.setChecked(includePets);

        final SharedPreferences.Editor prefEditor = pref.edit();

        includePeopleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the last checked switch is refused: handleLastUncheckedItem re-checks
                // it, which calls this listener again with isChecked true and stores true.
                if (isChecked == false && existsCheckedItem() == false) {
                    handleLastUncheckedItem(buttonView);
                } else {
                    prefEditor.putBoolean(PREFERENCE_KEY_INCLUDE_PEOPLE, isChecked);
                    prefEditor.commit();
                }
            }
        });

        includePetsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == false && existsCheckedItem() == false) {
                    handleLastUncheckedItem(buttonView);
                } else {
                    prefEditor.putBoolean(PREFERENCE_KEY_INCLUDE_PETS, isChecked);
                    prefEditor.commit();
                }
            }
        });
    }

    /**
     * Reads the live switch states; called after the toggled switch has changed, so it reflects
     * the new state.
     */
    private boolean existsCheckedItem() {

        final CompoundButton includePeopleSwitch = (CompoundButton) getView().findViewById(R.id.highlight_include_people_switch);
        final CompoundButton includePetsSwitch = (CompoundButton) getView().findViewById(R.id.highlight_include_pets_switch);

        return (includePeopleSwitch.isChecked() || includePetsSwitch.isChecked());
    }

    private void handleLastUncheckedItem(CompoundButton buttonView) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.highlight_reel_no_item_selected_alert);
        builder.setNeutralButton(R.string.ok_button_title, null);
        builder.create().show();

        // Re-checking fires the switch's listener, which saves the checked state.
        buttonView.setChecked(true);
    }

    /**
     * Shows the chosen music name, or the None label when musicSelected is null, and makes the row
     * open the music list.
     */
    private void processMusicSelector() {

        String musicName = musicSelected;
        if (musicSelected == null) {
            musicName = getString(R.string.pet_highlight_reel_music_none);
        }

        TwoLineSettingsItem musicSelector = (TwoLineSettingsItem) getView().findViewById(R.id.music_selector);
        musicSelector.setValueText(musicName);
        musicSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMusicSelectionFragment();
            }
        });
    }

    /**
     * The current pick is passed so the list can check its row; this fragment registers as the
     * listener and is replaced in the container, with back navigation returning here.
     */
    private void launchMusicSelectionFragment() {

        MusicSelectionFragment musicSelectionFragment = new MusicSelectionFragment();

        Bundle args = new Bundle();
        args.putString(KEY_DEVICE_ID, deviceId);
        args.putString(KEY_MUSIC_SELECTED, musicSelected);
        musicSelectionFragment.setArguments(args);

        musicSelectionFragment.setMusicSelectionListener(this);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, musicSelectionFragment, MusicSelectionFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    private void generateHighlightReel() {
        HighlightServiceStatus highlightServiceStatus = null;
        // Any null in the service status chain is caught, leaving highlightServiceStatus null, so
        // the button does nothing.
        try {
            highlightServiceStatus = ServicesManager.getInstance().getServiceStatusFull(deviceId).getHighlightServiceStatus();
        } catch (NullPointerException ignored) {
        }

        if (highlightServiceStatus != null) {

            CompoundButton includePetsSwitch = (CompoundButton) getView().findViewById(R.id.highlight_include_pets_switch);
            CompoundButton includePeopleSwitch = (CompoundButton) getView().findViewById(R.id.highlight_include_people_switch);

            boolean includePets = includePetsSwitch.isChecked();
            boolean includePeople = includePeopleSwitch.isChecked();

            Highlight highlight = new Highlight();

            highlight.setDeviceId(deviceId);
            highlight.setBgMusic(musicSelected); // null when no music is selected
            List<Highlight.Detection> required = new ArrayList<>();
            List<Highlight.Detection> excluded = new ArrayList<>();
            // Each option goes to exactly one list: pets on and people off gives required
            // CAT_COUNT and DOG_COUNT, and excluded PEOPLE_COUNT.
            if (includePets) {
                required.add(Highlight.Detection.CAT_COUNT);
                required.add(Highlight.Detection.DOG_COUNT);
            } else {
                excluded.add(Highlight.Detection.CAT_COUNT);
                excluded.add(Highlight.Detection.DOG_COUNT);
            }
            if (includePeople) {
                required.add(Highlight.Detection.PEOPLE_COUNT);
            } else {
                excluded.add(Highlight.Detection.PEOPLE_COUNT);
            }

            Highlight.Detection[] TEMP_REQUIRED_DETECTION = {};
            Highlight.Detection[] TEMP_DETECTION_EXCLUDED = {};

            // The empty arrays only fix the element type; toArray returns new arrays sized to each
            // list.
            Highlight.Detection[] requiredDetections = required.toArray(TEMP_REQUIRED_DETECTION);
            Highlight.Detection[] excludedDetections = excluded.toArray(TEMP_DETECTION_EXCLUDED);

            // An empty list leaves its setter uncalled; required is empty only when both switches
            // are off, which the switch listeners prevent.
            if (requiredDetections.length > 0) {
                highlight.setRequiredDtections(requiredDetections);
            }
            if (excludedDetections.length > 0) {
                highlight.setExcludedDetections(excludedDetections);
            }
            highlight.setBaselineSpeedup(8);
            highlight.setSecondarySpeedup(3);
            // Source hours are capped at 24: a maximum of 48 gives 24, and a maximum of 12 gives
            // 12.
            highlight.setSourceDurationHours(Math.min(highlightServiceStatus.getSourceDurationHoursMax(), 24));
            highlight.setTargetDuraitonSec(30);

            // The result arrives in onHighlightGenerationSucceeded or onHighlightGenerationFailed.
            HighlightsManager.getInstance().generateHighlights(highlight, this);

            // Store the music selection in UI settings
            UiSettingsForDevice uiSettings = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId);
            if (uiSettings == null) {
                uiSettings = new UiSettingsForDevice();
            }
            HighlightUiSettings highlightUiSettings = uiSettings.getHighlightUiSettings();
            if (highlightUiSettings == null) {
                highlightUiSettings = new HighlightUiSettings();
            }
            // TextUtils.equals treats two nulls as equal, so keeping None when None is already
            // saved sends no update; the update callbacks do nothing.
            if (TextUtils.equals(highlightUiSettings.getMusic(), musicSelected) == false) {
                highlightUiSettings.setMusic(musicSelected);
                uiSettings.setHighlightUiSettings(highlightUiSettings);
                UiSettingsManager.getInstance().updateUiSettingsForDevice(deviceId, uiSettings, this);
            }

            // The counter is not raised here; it is already zero after loading, so the first
            // generation callback closes the dialog.
            showProgressDialog();
        }
    }

    private void checkHighlightGenerationStatus() {
        // The counter is raised before the request is made, so the dismissProgressDialog call in
        // either callback has a count to decrement.
        numRetrievalProcesses++;
        HighlightsManager.getInstance().retrieveStatus(this);
    }

    private void navigateToHighlightReels() {
        // Stores the device alias and clears any stored event id in default preferences before
        // opening the events list; a failure, such as an unknown device id, is printed and
        // navigation still happens.
        try {
            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            String deviceAlias = DevicesManager.getInstance().getDeviceById(deviceId).getDeviceAlias();
            prefEditor.putString("deviceAlias", deviceAlias);
            prefEditor.remove("eventId");
            prefEditor.commit();
        } catch (Exception e){
            e.printStackTrace();
        }

        FragmentManager fm = getFragmentManager();
        EventsFragment eventsFragment = new EventsFragment();
        Bundle args = new Bundle();
        args.putBoolean("PetHighlightReel", true);
        eventsFragment.setArguments(args);
        fm.beginTransaction()
                .replace(R.id.fragment_container, eventsFragment, EventsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    private void launchEmailEditor() {

        // Opens a chooser for a feedback email with a preset subject.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setType("text/plain");
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.highlight_reel_feedback));
        mailIntent.setData(Uri.parse("mailto:feedback@support.example"));
        startActivity(Intent.createChooser(mailIntent, getString(R.string.send_mail_str)));

    }

    /**
     * Only ALREADY_RUNNING and STARTED change the screen: the generate button is swapped for its
     * replacement view and the pets switch is disabled; other statuses leave the controls
     * unchanged.
     */
    private void processGenerationButton(HighlightsManager.HighlightStatus status) {

        if ((status == HighlightsManager.HighlightStatus.ALREADY_RUNNING) || (status == HighlightsManager.HighlightStatus.STARTED)) {
            getView().findViewById(R.id.highlight_reel_generate_button).setVisibility(View.GONE);
            getView().findViewById(R.id.highlight_reel_generate_button_replacement).setVisibility(View.VISIBLE);

            CompoundButton peopleCountBtn = (CompoundButton) getView().findViewById(R.id.highlight_include_pets_switch);
            peopleCountBtn.setEnabled(false);
        }
    }

    private void showProgressDialog() {

        // Created once and reused, so repeated calls show the same dialog again; a touch outside
        // does not cancel it.
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getActivity().getString(R.string.loading_wait));
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {

        // The guard keeps callbacks that had no matching increment, such as those after
        // generation, from pushing the count below zero.
        if (numRetrievalProcesses > 0) {
            numRetrievalProcesses--;
        }

        // Example: after the three start-up requests, the dialog stays open until the third
        // callback brings the count from 1 to 0.
        if ((progressDialog != null) && (numRetrievalProcesses == 0)) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onBackgroundMusicRetrievalSucceeded() {
        dismissProgressDialog();

        // The callback can arrive before the view exists; onViewCreated then fills the selector
        // from the cached list.
        if (getView() != null) {
            processMusicSelector();
        }
    }
    @Override
    public void onBackgroundMusicRetrievalFailed(int responseCode, ErrorResponse errorResponse) {
        dismissProgressDialog();
    }

    @Override
    public void onHighlightGenerationSucceeded(HighlightsManager.HighlightStatus status) {
        dismissProgressDialog();

        processGenerationButton(status);
    }
    @Override
    public void onHighlightGenerationFailed(int responseCode, ErrorResponse errorResponse) {
        dismissProgressDialog();
    }

    @Override
    public void onHighlightStatusRetrievalSucceeded(HighlightsManager.HighlightStatus status) {
        dismissProgressDialog();

        processGenerationButton(status);
    }
    @Override
    public void onHighlightStatusRetrievalFailed(int responseCode, ErrorResponse errorResponse) {
        dismissProgressDialog();
    }

    @Override
    public void onUiSettingsForDeviceRetrievalSucceeded(String deviceId) {
        try {
            // dismissProgressDialog runs first, so the count drops even when the settings or their
            // highlight part are null; such a null throws, is printed, and leaves the selector
            // unchanged.
            dismissProgressDialog();

            UiSettingsForDevice uiSettings = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId);
            musicSelected = uiSettings.getHighlightUiSettings().getMusic();

            processMusicSelector();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUiSettingsForDeviceRetrievalFailed(String deviceId, int responseCode, ErrorResponse errorResponse) {
        dismissProgressDialog();
    }

    @Override
    public void onUiSettingsForDeviceUpdateSucceeded(String deviceId) {
        // Do nothing
    }
    @Override
    public void onUiSettingsForDeviceUpdateFailed(String deviceId, int responseCode, ErrorResponse errorResponse) {
        // Do nothing
    }

    @Override
    public void onMusicSelected(String music) {
        // Only stored here; when the view is rebuilt on return from the music list, onViewCreated
        // refreshes the selector row, provided the music list is cached.
        musicSelected = music;
    }
}
