/*
 * Supplies the rows of the device list: each alias is looked up in DevicesManager and drawn with a
 * status glyph, a display name, an optional bottom line and, for the user's own devices, a
 * configuration glyph whose click is relayed to the row. While the user is logged in one extra
 * final row is appended and drawn as an add-device entry, so getCount, getItem and getView all
 * test the last position the same way. CameraListFilter switches mDisplayedValues between the full
 * alias list and an online-only subset, while addCamera and removeCamera edit the full list. Icon
 * bundles each glyph with its size and color resource, and ViewHolder caches a row's views and
 * applies an Icon to them.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.renriza.android.util.DeviceComparator;
import com.renriza.android.view.SpecialAlignedText;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceStatus;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.util.MyStaticObject;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

class CameraListAdapter extends ArrayAdapter<String> {

    /**
     * Sentinel constraint for getFilter().filter: only this exact string keeps online devices, and
     * any other constraint, including null, shows every alias.
     */
    public static final String ONLINE_ONLY_FILTER = "//**online_only**//";

    private Context mContext;
    private CameraListFilter mCameraListFilter;

    /**
     * The full alias list; when a list is passed in it is this same object, so addCamera and
     * removeCamera also change the caller's list.
     */
    private List<String> mOriginalValues;

    // The rows shown: mOriginalValues itself, or the list the filter last published
    private List<String> mDisplayedValues;

    /**
     * Public so callers can reuse it; sort() passes it to ArrayAdapter.sort.
     */
    public final DeviceComparator comparator;

    // Icon glyphs of the Renriza icon font, with their text size and colors
    private enum Icon {

        /**
         * Device status glyphs set a plain color resource and leave the state-list id at 0, so
         * setIconView colors them with getColor.
         */
        DEVICE_ONLINE("\uf02f", 36, R.color.isecurity_plus_blue, 0),
        DEVICE_OFFLINE("\uf023", 36, R.color.device_status_icon_gray, 0),
        DEVICE_PRIVATE("\uf021", 36, R.color.renriza_orange, 0),
        DEVICE_ERROR("\uf022", 36, R.color.device_status_icon_gray, 0),
        DEVICE_FW_UPDADING("\uf024", 36, R.color.device_status_icon_gray, 0),

        /**
         * Configuration glyphs set a state-list resource instead, which setIconView loads with
         * getColorStateList; the offline variants point at the gray color.
         */
        CONFIG_NORMAL("\uf00c", 36, 0, R.color.camera_config_btn_color_list),
        CONFIG_OFFLINE("\uf00c", 36, 0, R.color.device_status_icon_gray),
        CONFIG_FW_AVAILABLE("\uf01f", 36, 0, R.color.camera_config_btn_color_list),
        CONFIG_FW_AVAILABLE_OFFLINE("\uf01f", 36, 0, R.color.device_status_icon_gray),
        CONFIG_PAW_OFFLINE("\uf08d", 36, 0, R.color.device_status_icon_gray);

        private String mIconID;
        /**
         * Passed to TextView.setTextSize, which reads it as scaled pixels, so each glyph here is
         * 36 sp.
         */
        private float mIconSize;
        private int mIconColorId;
        /**
         * A non-zero value here takes precedence over mIconColorId in setIconView.
         */
        private int mIconColorStateListId;

        private Icon(String id, float size, int colorId, int statefulColorId) {
            this.mIconID = id;
            this.mIconSize = size;
            this.mIconColorId = colorId;
            this.mIconColorStateListId = statefulColorId;
        }

        String getIconID() {
            return this.mIconID;
        }

        int getIconColorId() {
            return this.mIconColorId;
        }

        int getIconColorStateListId() {
            return this.mIconColorStateListId;
        }

        float getIconSize() {
            return this.mIconSize;
        }
    }

    CameraListAdapter(Context context, List<String> objects) {
        super(context, 0, objects);

        comparator = new DeviceComparator();

        this.mContext = context;

        // A null list is replaced by an empty one so the size and get calls on this adapter's own
        // lists have a list to work on.
        if (objects != null) {
            this.mOriginalValues = objects;
        }
        else {
            this.mOriginalValues = new ArrayList<>();
        }
        // Until a filter publishes, the displayed list is the very same object as the full list.
        this.mDisplayedValues = this.mOriginalValues;
    }

    @Override
    public int getCount() {
        //Note: One extra item for "Set Up New Device" button
        int tmp = 0;
        // Login state is read on every call, so the extra row comes and goes with it; with three
        // aliases and a logged-in user the count is four.
        if (AuthenticationManager.getInstance().isLoggedIn() == true) {
            tmp = 1;
        }
        return (this.mDisplayedValues.size() + tmp);
    }

    @Override
    public String getItem(int position) {
        // The last position maps to the setup title string instead of an alias; any other position
        // indexes mDisplayedValues directly.
        if ((AuthenticationManager.getInstance().isLoggedIn() == true) && (position == (getCount() - 1))) {
            return this.mContext.getString(R.string.setup_camera_button_title);
        }
        else {
            return mDisplayedValues.get(position);
        }
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused for every later filter call.
        if (this.mCameraListFilter == null) {
            this.mCameraListFilter = new CameraListFilter();
        }
        return mCameraListFilter;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {

        // reuse views
        View rowView = convertView;
        ViewHolder viewHolder;
        // Rows are recycled through convertView, so every branch below resets the visibility and
        // colors it relies on, since a reused view may last have been the add-device row or
        // another device.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row, parent, false);

            viewHolder = new ViewHolder((TextView) rowView.findViewById(R.id.DeviceStatusIcon), (TextView) rowView.findViewById(R.id.TOPTEXT), (TextView) rowView.findViewById(R.id.BOTTOMTEXT), (TextView) rowView.findViewById(R.id.ConfigButtonIcon));

            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // The same last-position test as getCount and getItem selects the add-device row.
        if ((AuthenticationManager.getInstance().isLoggedIn() == true) && (position == (getCount() - 1))) {

            viewHolder.statusIconView.setVisibility(View.GONE);
            viewHolder.bottomText.setVisibility(View.GONE);
            viewHolder.configBtnIconView.setVisibility(View.GONE);

            String newStr = "\u2295 " + getContext().getString(R.string.add_camera_button_title);

            SpannableString spannable = new SpannableString(newStr);
            // Index 0 is the circled-plus sign, drawn at twice the size; index 1 is the space, and
            // the SpecialAlignedText span covers index 2 to the end, the localized title.
            spannable.setSpan(new RelativeSizeSpan(2f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpecialAlignedText makeEllipsisTextLook = new SpecialAlignedText(0.8f);
            spannable.setSpan(makeEllipsisTextLook, 2, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.topText.setText(spannable);

            viewHolder.topText.setTextColor(this.mContext.getResources().getColor(android.R.color.black));
        }
        else {
            viewHolder.statusIconView.setVisibility(View.VISIBLE);

            // Rows are keyed by alias; an alias with no known device falls to the plain-text
            // branch at the end.
            Device device = DevicesManager.getInstance().getDeviceByAlias(this.mDisplayedValues.get(position));
            if (device != null) {

                boolean isMyDevice = device.isMyDevice();

                //Lets display the configuration Button
                if (isMyDevice) {

                    viewHolder.configBtnIconView.setVisibility(View.VISIBLE);
                    // Keeping the button unfocusable lets the ListView still treat the row itself
                    // as clickable.
                    viewHolder.configBtnIconView.setFocusable(false);

                    //NOTE: A click on the configuration button is passed on as a long click on the row.
                    viewHolder.configBtnIconView.setTag(Integer.toString(position));
                    final View listItemView = rowView;
                    viewHolder.configBtnIconView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listItemView.performLongClick();
                        }
                    });
                }
                else {
                    // INVISIBLE rather than GONE keeps the space the button takes, so rows for
                    // other users' devices keep the same layout.
                    viewHolder.configBtnIconView.setVisibility(View.INVISIBLE);
                }

                // Set only for devices drawn as online; later chooses black instead of light-gray
                // text for the name.
                boolean deviceTopTextShouldBeBold = false;

                DeviceStatus status = device.getStatus();

                if (viewHolder.statusIconView != null) {
                    if (isMyDevice) {

                        // A firmware upgrade in progress wins over online state; marking the
                        // status as after-update lets the bottom line report success or failure
                        // once the device is back online.
                        if ((status != null) && (status.isFirmwareUpgradeInProgress())) {
                            viewHolder.setStatusIconView(Icon.DEVICE_FW_UPDADING);
                            device.getStatus().setIsAfterFirmwareUpdate(true);
                        }
                        else {
                            if ((status != null) && (status.isOnline())) {
                                // Sharing and its hidden flag are both checked for null first; an
                                // online device hidden from sharing gets the private glyph,
                                // otherwise the online glyph, and both get black text.
                                if ((device.getSettings().getSharing() != null) && (device.getSettings().getSharing().isHidden() != null) && (device.getSettings().getSharing().isHidden())) {
                                    viewHolder.setStatusIconView(Icon.DEVICE_PRIVATE);
                                    deviceTopTextShouldBeBold = true;
                                }
                                else {
                                    viewHolder.setStatusIconView(Icon.DEVICE_ONLINE);
                                    deviceTopTextShouldBeBold = true;
                                }
                            }
                            else {
                                viewHolder.setStatusIconView(Icon.DEVICE_OFFLINE);
                            }
                        }

                        if ((status != null) && (status.isOnline())) {
                            // Example: online, info parsed, new firmware available and no upgrade
                            // running gives CONFIG_FW_AVAILABLE; if any of these fails the button
                            // shows CONFIG_NORMAL.
                            if ((device.isDeviceInfoParsed()) && (device.isNewFirmwareAvailable()) && (!status.isFirmwareUpgradeInProgress()) && (status.isOnline())) {
                                viewHolder.setConfigBtnIconView(Icon.CONFIG_FW_AVAILABLE);
                            }
                            else {
                                viewHolder.setConfigBtnIconView(Icon.CONFIG_NORMAL);
                            }
                        }
                        else {
                            // Offline rows, including those with no status, still show the
                            // firmware-available glyph in gray when the info is parsed and newer
                            // firmware exists.
                            if ((device.isDeviceInfoParsed()) && (device.isNewFirmwareAvailable()) && ((status == null) || !status.isFirmwareUpgradeInProgress())) {
                                viewHolder.setConfigBtnIconView(Icon.CONFIG_FW_AVAILABLE_OFFLINE);
                            }
                            else {
                                viewHolder.setConfigBtnIconView(Icon.CONFIG_OFFLINE);
                            }
                        }
                    }
                    else {
                        // For other users' devices only an online device not hidden from sharing
                        // is drawn online and in black; hidden or offline ones get DEVICE_ERROR.
                        if ((status != null) && (status.isOnline())) {
                            if ((device.getSettings().getSharing() != null) && (device.getSettings().getSharing().isHidden() != null) && (device.getSettings().getSharing().isHidden())) {
                                viewHolder.setStatusIconView(Icon.DEVICE_ERROR);
                            }
                            else {
                                viewHolder.setStatusIconView(Icon.DEVICE_ONLINE);
                                deviceTopTextShouldBeBold = true;
                            }
                        }
                        else {
                            viewHolder.setStatusIconView(Icon.DEVICE_ERROR);
                        }
                    }
                }

                if (viewHolder.topText != null) {
                    viewHolder.topText.setText(device.getSettings().getDisplayName());
                    if (deviceTopTextShouldBeBold) {
                        viewHolder.topText.setTextColor(Color.BLACK);
                    }
                    else {
                        viewHolder.topText.setTextColor(Color.LTGRAY);
                    }
                }

                if (viewHolder.bottomText != null) {

                    if (isMyDevice) {

                        // Example: with no upgrade running, a status that is online and
                        // after-update plus parsed info shows the failed text if new firmware is
                        // still available and the complete text if not; otherwise the line is
                        // hidden.
                        if ((status != null) && (status.isFirmwareUpgradeInProgress())) {
                            viewHolder.bottomText.setText(R.string.firmware_update_is_updating_bottom_text);
                            viewHolder.bottomText.setVisibility(View.VISIBLE);
                        }
                        else {
                            if ((status != null) && (device.isDeviceInfoParsed()) && (device.getStatus().isAfterFirmwareUpdate()) && (status.isOnline())) {
                                if (device.isNewFirmwareAvailable()) {
                                    viewHolder.bottomText.setText(R.string.firmware_update_failed_bottom_text);
                                }
                                else {
                                    viewHolder.bottomText.setText(R.string.firmware_update_complete_bottom_text);
                                }
                                viewHolder.bottomText.setVisibility(View.VISIBLE);
                            }
                            else {
                                viewHolder.bottomText.setVisibility(View.GONE);
                            }
                        }
                    }
                    else {
                        viewHolder.bottomText.setVisibility(View.VISIBLE);

                        String friendName = null;

                        // The owner's user name is the part of the alias before the first ':'
                        String devAlias = device.getDeviceAlias();
                        StringTokenizer st = new StringTokenizer(devAlias, ":");
                        // An alias of "owner42:cam1" yields "owner42"; an empty alias has no
                        // tokens and stays empty.
                        if (st.hasMoreTokens())
                        {
                            devAlias = st.nextToken();
                        }
                        RenrizaUser tmpFriendStr = FriendsManager.getInstance().getFriend(devAlias);
                        if (tmpFriendStr != null) {
                            friendName = tmpFriendStr.getDisplayName();
                        }
                        // A missing friend, a null or empty display name, or the literal "NONE"
                        // all fall back to that user-name part.
                        if ((friendName == null) || friendName.equals("NONE") || (friendName.length() == 0)) {
                            friendName = devAlias;
                        }
                        viewHolder.bottomText.setText(this.mContext.getString(R.string.device_owner_name_prefix) + friendName);
                    }
                }
            }
            else {
                // Unknown alias: both glyphs hidden, no bottom line, and the raw alias shown in
                // gray.
                viewHolder.statusIconView.setVisibility(View.INVISIBLE);
                viewHolder.configBtnIconView.setVisibility(View.INVISIBLE);
                viewHolder.bottomText.setVisibility(View.GONE);
                viewHolder.topText.setText(this.mDisplayedValues.get(position));
                viewHolder.topText.setTextColor(Color.LTGRAY);
            }
        }

        return rowView;
    }

    /**
     * Stored as the row's tag so a recycled row reuses these views without another findViewById.
     */
    private class ViewHolder {

        private TextView statusIconView;
        TextView topText;
        TextView bottomText;
        TextView configBtnIconView;

        ViewHolder(TextView statusIcon, TextView topText, TextView bottomText, TextView configBtnIcon) {
            this.statusIconView = statusIcon;
            this.topText = topText;
            this.bottomText = bottomText;
            this.configBtnIconView = configBtnIcon;

            // The glyph font is set once when the row is created, so later setText calls with an
            // Icon id draw a glyph.
            this.statusIconView.setTypeface(MyStaticObject.getRenrizaFonts());
            this.configBtnIconView.setTypeface(MyStaticObject.getRenrizaFonts());
        }

        void setStatusIconView(Icon statusIcon) {
            setIconView(this.statusIconView, statusIcon);
        }

        void setConfigBtnIconView(Icon configBtnIcon) {
            setIconView(this.configBtnIconView, configBtnIcon);
        }

        /**
         * Sets glyph and size, then color: a non-zero state-list id is loaded as a ColorStateList
         * so the glyph can change with the view's state, else the plain color id is used.
         */
        private void setIconView(TextView iconView, Icon icon) {
            if (iconView != null) {
                iconView.setText(icon.getIconID());
                iconView.setTextSize(icon.getIconSize());

                if (mContext != null) {
                    int statefulColorId = icon.getIconColorStateListId();
                    if (statefulColorId != 0) {
                        ColorStateList csl = mContext.getResources().getColorStateList(statefulColorId);
                        if (csl != null) {
                            iconView.setTextColor(csl);
                        }
                    }
                    else {
                        int iconColor = mContext.getResources().getColor(icon.getIconColorId());
                        iconView.setTextColor(iconColor);
                    }
                }
            }
        }
    }

    /**
     * Orders the adapter's list by comparator through ArrayAdapter.sort.
     */
    void sort() {
        sort(comparator);
    }

    void addCamera(String cameraAlias) {
        if (this.mOriginalValues != null) {
            // Duplicate aliases are ignored. While an online-only result is shown,
            // mDisplayedValues is a separate list, so a new alias appears there only after
            // filtering again.
            if (!this.mOriginalValues.contains(cameraAlias)) {
                this.mOriginalValues.add(cameraAlias);
            }
        }
    }

    void removeCamera(String cameraAlias) {
        if (this.mOriginalValues != null) {
            // Removes the first equal alias, if any; an absent alias leaves the list unchanged.
            this.mOriginalValues.remove(cameraAlias);
        }
    }

    class CameraListFilter extends Filter {

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The published list replaces the displayed one; in the unfiltered case it is
            // mOriginalValues itself.
            mDisplayedValues = (List<String>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            ArrayList<String> newValues = new ArrayList<>();

            // The String sentinel's equals is used, so a constraint that is some other kind of
            // CharSequence never matches and every alias is shown.
            if ((prefix != null) && (ONLINE_ONLY_FILTER.equals(prefix))) {
                for (int i = 0; i < mOriginalValues.size(); i++) {

                    String deviceAlias = mOriginalValues.get(i);
                    Device tmpDev = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
                    if (tmpDev != null) {
                        DeviceStatus status = tmpDev.getStatus();
                        if ((status != null) && (status.isOnline())) {
                            newValues.add(deviceAlias);
                        }
                    }
                }

                results.count = newValues.size();
                results.values = newValues;

            }
            else {
                results.count = mOriginalValues.size();
                results.values = mOriginalValues;
            }

            return results;
        }
    }
}
