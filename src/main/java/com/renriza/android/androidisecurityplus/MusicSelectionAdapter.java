/*
 * Backs a list of background music tracks plus one trailing "None" row that exists only in this
 * adapter, and plays, pauses and resumes each track's preview through one shared MusicPlayer.
 * getView reuses rows through ViewHolder and shows a play or pause glyph chosen from
 * lastPlayPosition and isPlayingMusic. The play button's click handler updates those two fields,
 * then calls notifyDataSetChanged so every visible row redraws its glyph. stopMusic lets the owner
 * stop playback.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renriza.android.util.MusicPlayer;
import com.renriza.mobilesdk.BackgroundMusic;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

import java.util.List;

class MusicSelectionAdapter extends ArrayAdapter<BackgroundMusic> {

    private Context context;
    private String deviceId;
    private List<BackgroundMusic> musicList;
    private MusicPlayer musicPlayer = new MusicPlayer();
    /**
     * Position whose preview was last started (-1 before any) and whether it is playing now;
     * together they pick each row's glyph.
     */
    private int lastPlayPosition = -1;
    private boolean isPlayingMusic = false;

    MusicSelectionAdapter(Context context, String deviceId, List<BackgroundMusic> musicList) {
        super(context, 0, musicList);
        this.context = context;
        this.deviceId = deviceId;
        this.musicList = musicList;
    }

    @Override
    public int getCount() {
        // Add one here so we have an offset of 1.
        // This offset is used for a "None" option for music selection,
        // which is only present here in the adapter.
        return musicList == null ? 1 : musicList.size()+1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.music_selection_item, parent,
                    false);
            // Configure view holder
            TextView playButton = (TextView) rowView.findViewById(R.id.play_button);
            TextView musicNameView = (TextView) rowView.findViewById(R.id.music_name);
            RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.music_selection_radio_button);
            holder = new ViewHolder(playButton, musicNameView, radioButton);

            // Associate the view holder with the rowView
            rowView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no lookups are repeated.
            holder = (ViewHolder) rowView.getTag();
        }

        if(getCount() <= 0) {
            holder.getMusicNameView().setText("");
            return rowView;
        }

        BackgroundMusic music = null;
        // The last position is the "None" row: with 3 tracks getCount is 4 and position 3 is
        // "None", while positions 0 to 2 map straight onto musicList.
        if(getCount()-1 == position) {
            // Don't show the play button for the "None" option
            holder.getPlayButton().setVisibility(View.INVISIBLE);
            holder.getMusicNameView().setText(R.string.pet_highlight_reel_music_none);
        } else {
            holder.getPlayButton().setVisibility(View.VISIBLE);
            music = musicList.get(position);
        }

        if(music == null) {
            holder.getMusicNameView().setText(R.string.pet_highlight_reel_music_none);
        } else {
            final String musicName = music.getName();
            holder.getMusicNameView().setText(musicName);

            // Set play/stop buttons
            if (lastPlayPosition == position && isPlayingMusic) {
                holder.getPlayButton().setText("\uf006");  // Pause
            } else {
                holder.getPlayButton().setText("\uf005");  // Play
            }

            holder.getPlayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.println("Play button clicked at position: " + position);

                    // A second tap on the same row pauses it and a third resumes it; a tap on
                    // another row stops the current preview and starts that row's preview URL.
                    if(lastPlayPosition == position) {
                        if(isPlayingMusic) {
                            musicPlayer.pause();
                            isPlayingMusic = false;
                        } else {
                            musicPlayer.resume();
                            isPlayingMusic = true;
                        }

                    } else {
                        musicPlayer.stop();
                        musicPlayer.play(musicList.get(position).getPreviewUrl());
                        lastPlayPosition = position;
                        isPlayingMusic = true;
                    }
                    // Redraws all rows so that a previously playing row goes back to the play
                    // glyph.
                    MusicSelectionAdapter.this.notifyDataSetChanged();
                }
            });
        }

        return rowView;
    }

    void stopMusic() {
        musicPlayer.stop();
    }

    private class ViewHolder {

        private TextView playButton;
        private TextView musicName;
        private RadioButton radioButton;

        ViewHolder(TextView playButton, TextView musicName, RadioButton radioButton){
            this.playButton = playButton;
            // The play and pause glyphs set in getView are drawn with this typeface.
            this.playButton.setTypeface(MyStaticObject.getRenrizaFonts());
            this.musicName = musicName;
            this.radioButton = radioButton;
        }

        TextView getPlayButton() {
            return playButton;
        }

        TextView getMusicNameView() {
            return musicName;
        }

        RadioButton getRadioButton() {
            return radioButton;
        }

    }

}
