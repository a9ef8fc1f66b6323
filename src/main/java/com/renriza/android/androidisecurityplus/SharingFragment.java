/*
 * Lets the user choose which friends a device is shared with, shown as a multiple-choice list of
 * friends. Before the view is built, setSelectedUsername must supply the device alias; it is saved
 * in instance state and restored in onCreate. onCreateView fills two parallel arrays indexed by
 * list row, and share() reads the same rows back to share or unshare each friend. It then reports
 * the number of checked friends to the listener and pops the back stack. The toolbar's sharing
 * menu group is shown while the fragment is resumed and hidden on pause.
 */
package com.renriza.android.androidisecurityplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaUser;

import java.util.List;

public class SharingFragment extends Fragment{

    private static final String TAG = SharingFragment.class.getSimpleName();
    /**
     * Alias of the device whose sharing is edited, looked up through DevicesManager both when the
     * list is built and when it is saved.
     */
    private String deviceAlias = null;
    /**
     * Friend aliases in list-row order, so row i of the list maps to userAliasesSharedTo[i] in
     * share(); null when there is no device or no friends.
     */
    private String[] userAliasesSharedTo = null;
    /**
     * Labels backing the list adapter, in the same row order as userAliasesSharedTo.
     */
    private String[] userDisplayNamesSharedTo = null;

    private Listener mReturnListener;
    /**
     * Receives the count of friends left checked when the user saves.
     */
    interface Listener {
        void returnData(int numSharedTo);
    }
    void setListener(Listener l) {
        mReturnListener = l;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the alias only when none was set, so a value passed through setSelectedUsername
        // before creation wins over the saved one.
        if (savedInstanceState != null && deviceAlias == null) {
            deviceAlias = savedInstanceState.getString("deviceAlias");
        }
        // The listener itself is not saved in instance state, so after recreation the target
        // fragment is the only way it gets reattached.
        if (mReturnListener == null && getTargetFragment() instanceof Listener) {
            mReturnListener = (Listener) getTargetFragment();
        }

        //Call setHasOptionsMenu(true) so that we get onCreateOptionsMenu
        //callback.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceAlias", deviceAlias);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sharing_dialog, container, false);

        final List<RenrizaUser> friends = FriendsManager.getInstance().getFriends();
        final int friendsCount = friends.size();
        final Device device = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);

        // Cleared on every view build so arrays from an earlier view cannot outlive a rebuild that
        // ends in the no-friends branch.
        userAliasesSharedTo = null;
        userDisplayNamesSharedTo = null;
        ListView sharingListView = (ListView)rootView.findViewById(R.id.listview);

        if(device != null && friendsCount > 0) {
            userAliasesSharedTo = new String[friendsCount];
            userDisplayNamesSharedTo = new String[friendsCount];
            // The adapter is handed the label array while its entries are still empty; the loop
            // below writes them by index.
            final ArrayAdapter<String> sharingListAdapter = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_multiple_choice,
                    userDisplayNamesSharedTo);

            sharingListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            sharingListView.setAdapter(sharingListAdapter);

            for (int i = 0; i < friendsCount; i++) {
                RenrizaUser friend = friends.get(i);
                String userAlias = friend.getAlias();
                String username = friend.getUsername();
                String displayName = friend.getDisplayName();

                userAliasesSharedTo[i] = userAlias;
                // Falls back to the username when the display name is null, empty or the literal
                // "NONE"; for example display name "NONE" with username "bob" shows "bob".
                if (displayName != null && !displayName.equals("NONE") && displayName.length() > 0) {
                    userDisplayNamesSharedTo[i] = displayName;
                } else {
                    userDisplayNamesSharedTo[i] = username;
                }

                // Pre-checks each row whose friend already has this device shared, so the list
                // opens showing the current state.
                boolean isInThere = device.getSettings().getSharing().
                        isSharedWith(userAliasesSharedTo[i]);

                sharingListView.setItemChecked(i, isInThere);
            }
        } else {
            // Also shown when the device alias matches no device, not only when the friend list is
            // empty.
            View noFriendsAlert = rootView.findViewById(R.id.sharing_dialog_no_friends_alert);
            if (noFriendsAlert != null) {
                noFriendsAlert.setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.share_menu_title_family_friends);
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Only shown while this fragment is resumed; onPause hides the same group again.
                toolbar.getMenu().setGroupVisible(R.id.sharing, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.getMenu().setGroupVisible(R.id.sharing, false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.setGroupVisible(R.id.sharing, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem;
        switch (item.getItemId()) {
            case R.id.action_save_sharing:
                share();
                LogUtils.println(TAG, "action_save_sharing clicked!");
                handledItem = true;
                break;
            case R.id.action_invite:
                launchInvitationFragment();
                LogUtils.println(TAG, "action_save_sharing clicked!");
                handledItem = true;
                break;
            default:
                handledItem = super.onOptionsItemSelected(item);
        }
        return handledItem;
    }

    public void setSelectedUsername(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    /**
     * Applies the full checked state: every checked row is shared and every unchecked row is
     * unshared. With three friends and rows 0 and 2 checked, it makes two share calls and one
     * unshare call, then calls returnData(2). If the device is no longer found, nothing is
     * changed, the listener gets 0 and the screen still closes.
     */
    private void share() {
        int numSharedTo = 0;

        final ListView sharingListView = (ListView)getView().findViewById(R.id.listview);
        int cnt = sharingListView.getCount();
        Device selectedDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
        for (int i = 0; i < cnt; i++) {
            if (selectedDevice != null) {
                if (sharingListView.isItemChecked(i)) {
                    selectedDevice.share(userAliasesSharedTo[i]);
                    numSharedTo++;
                } else {
                    selectedDevice.unshare(userAliasesSharedTo[i]);
                }
            }
        }
        if (mReturnListener != null) {
            mReturnListener.returnData(numSharedTo);
        }

        // Closes this screen once the changes are applied and reported.
        getFragmentManager().popBackStack();
    }

    /**
     * Passes the same device alias under "deviceAlias" and adds the transaction to the back stack,
     * so Back returns to this list.
     */
    private void launchInvitationFragment() {
        Fragment invitationFragment = new InvitationFragment();
        Bundle args = new Bundle();
        args.putString("deviceAlias", deviceAlias);
        invitationFragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, invitationFragment, InvitationFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }


}
