/*
 * Shows the available background music tracks as a single-choice list and reports the user's pick
 * to a listener. The arguments carry the device id and the name of the current track.
 * onViewCreated builds the adapter from the list cached by HighlightsManager and checks the row
 * that matches the current track. Each click sends either a track name or null for the trailing
 * None row. Playback started through the adapter is stopped in onStop.
 */
package com.renriza.android.androidisecurityplus;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renriza.android.view.CheckableLinearLayout;
import com.renriza.mobilesdk.BackgroundMusic;
import com.renriza.mobilesdk.HighlightsManager;
import com.renriza.mobilesdk.LogUtils;

import java.util.List;

/**
 * UI component for selecting music when generating highlight reels
 */

public class MusicSelectionFragment extends ListFragment {


    /**
     * Callback for the chosen track; it receives the track name, or null when the None row is
     * picked.
     */
    interface MusicSelectionListener {
        void onMusicSelected(String music);
    }


    private String deviceId;
    private String defaultMusic;

    private MusicSelectionListener musicSelectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // The keys are shared with PetHighlightReelFragment, which fills this bundle before
            // showing this fragment; without arguments both fields stay null, so the None row gets
            // checked.
            deviceId = args.getString(PetHighlightReelFragment.KEY_DEVICE_ID);
            defaultMusic = args.getString(PetHighlightReelFragment.KEY_MUSIC_SELECTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ListView view = (ListView) inflater.inflate(R.layout.music_selection_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        List<BackgroundMusic> musicList = HighlightsManager.getInstance().getBackgroundMusicList();
        ArrayAdapter<BackgroundMusic> musicSelectionAdapter = new MusicSelectionAdapter(getActivity(), deviceId, musicList);
        setListAdapter(musicSelectionAdapter);

        ListView listView = (ListView)view;
        // The view is the ListView itself, since onCreateView returns the inflated layout root
        // cast to ListView, so the check state is set directly on it.
        listView.setItemChecked(getDefaultMusicPosition(musicList), true);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.highlight_reel_music_selector_title);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // getListAdapter returns null if no adapter was set yet, hence the check before stopping
        // playback.
        MusicSelectionAdapter adapter = (MusicSelectionAdapter)getListAdapter();
        if (adapter != null) {
            adapter.stopMusic();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        LogUtils.println("MusicSelectionFragment", "position = " + position);
        if (position >= 0) {

            ((CheckableLinearLayout)view).setChecked(true);

            String musicSelected;
            // The last adapter row is treated as None, so with 3 tracks the adapter reports 4 rows
            // and position 3 yields null.
            if ((listView.getAdapter().getCount() - 1) == position) { // Music List + None item
                musicSelected = null;
            } else {
                musicSelected = ((BackgroundMusic) listView.getAdapter().getItem(position)).getName();
            }
            if (musicSelectionListener != null) {
                musicSelectionListener.onMusicSelected(musicSelected);
            }
        }
    }

    /**
     * Maps the stored track name to a row index by comparing names in list order; the first match
     * wins.
     */
    private int getDefaultMusicPosition(List<BackgroundMusic> musicList) {

        // Without a match the index equals the track count, which is the None row after the
        // tracks: 3 tracks and no default give 3. A null list gives 0.
        int position = (musicList == null) ? 0 : musicList.size(); // None item selected as default position

        if ((defaultMusic != null) && (musicList != null)) {
            for (int index = 0; index < musicList.size(); index++) {
                if (defaultMusic.equals(musicList.get(index).getName())) {
                    position = index;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Must be called before the fragment is shown; otherwise clicks only change the check state.
     */
    void setMusicSelectionListener(MusicSelectionListener listener) {
        musicSelectionListener = listener;
    }

}
