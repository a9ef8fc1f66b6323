/*
 * Hosts a TabHost with two tabs: a camera list under the "mine" tag and events under the "events"
 * tag. Each tab's content fragment is created through the fragment manager the first time that tab
 * is selected, and is found again later by the tab tag. The events fragment is replaced when
 * MyStaticObject flags it for reloading. The TabHost is kept in a static field for
 * getStaticTabHost and cleared in onDestroyView only if it belongs to this fragment's view. On
 * resume, a logged-in user can be switched to a tab by the deviceAlias or eventId extras of the
 * activity's intent, with each intent applied once.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

public class TabFragment extends Fragment implements TabHost.OnTabChangeListener {

    private static final String TAG = "TabFragment";

    public static final String TAB_MINE = "mine";
    public static final String TAB_EVENTS = "events";

    /**
     * Static so other code can reach it through getStaticTabHost; null between onDestroyView and
     * the next onCreateView.
     */
    private static TabHost mTabHost;
    private View mRoot;
    // The intent whose extras were last applied in onResume.
    private Intent mHandledIntent;
    /**
     * Glyph strings drawn with the custom typeface in each tab's indicator.
     */
    private enum Icon {
        MINE("\uf035"),
        EVENTS("\uf01e");

        private String mIconID;
        Icon(String id) {
            mIconID = id;
        };

        String getIconID() {
            return mIconID;
        }
    }

    public TabHost getTabHost() {
        return mTabHost;
    }

    public static TabHost getStaticTabHost() {
        return mTabHost;
    }

    public String getTabEventTag() {
        return TAB_EVENTS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.println(TAG, "onCreateView -----");
        mRoot = inflater.inflate(R.layout.tab_fragment, container, false);
        mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
        setupTabs();
        mTabHost.setOnTabChangedListener(this);
        // The change listener is registered after the tabs are added, so the first tab's fragment
        // is loaded directly here.
        updateTab(TAB_MINE, R.id.mine_tab);

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so mHandledIntent persists
        // with it.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static host only when it is this view's own TabHost, so a host already set by
        // a newer view is left in place.
        if (mRoot != null && mTabHost == mRoot.findViewById(android.R.id.tabhost)) {
            mTabHost = null;
        }
        mRoot = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AuthenticationManager.getInstance() != null &&
                AuthenticationManager.getInstance().isLoggedIn()) {
            String deviceAlias = null, eventId = null;
            Intent intent = getActivity().getIntent();
            // Compared by identity, so resuming again with the same intent does not switch the tab
            // a second time and the user's current tab is kept.
            if (intent != null && intent != mHandledIntent) {
                mHandledIntent = intent;
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    deviceAlias = extras.getString("deviceAlias");
                    eventId = extras.getString("eventId");
                }
            }
            // An event id takes precedence over a device alias when both extras are present.
            if (eventId != null && !eventId.equals("")) {
                switchTab(TAB_EVENTS);
                LogUtils.println("showing events tab -----");
            } else if (deviceAlias != null && !deviceAlias.equals("")) {
                switchTab(TAB_MINE);
                LogUtils.println("showing camera list tab -----");
            }

            LogUtils.println("TabFragment onResume -----");
        }
    }

    private void setupTabs() {
        // setup() must run before tabs are added to a TabHost found by id in a layout.
        mTabHost.setup();
        TabHost.TabSpec mineTabSpec = mTabHost.newTabSpec(TAB_MINE);
        mineTabSpec.setContent(R.id.mine_tab);
        mineTabSpec.setIndicator(createTabSpecIndicatorView(getString(R.string.cameras_title), Icon.MINE));
        mTabHost.addTab(mineTabSpec);

        TabHost.TabSpec eventsTabSpec = mTabHost.newTabSpec(TAB_EVENTS);
        eventsTabSpec.setContent(R.id.events_tab);
        eventsTabSpec.setIndicator(createTabSpecIndicatorView(getString(R.string.events_tab_title), Icon.EVENTS));
        mTabHost.addTab(eventsTabSpec);
    }

    private View createTabSpecIndicatorView(String tabText, Icon tabicon) {
        LayoutInflater inflater = LayoutInflater.from(mTabHost.getContext());
        View indicatorView = inflater.inflate(R.layout.tab_item, null);
        TextView icon = (TextView) indicatorView.findViewById(R.id.tab_icon);
        icon.setTypeface(MyStaticObject.getRenrizaFonts());
        icon.setText(tabicon.getIconID());
        TextView label = (TextView) indicatorView.findViewById(R.id.tab_text);
        label.setText(tabText);

        return indicatorView;
    }

    @Override
    public void onTabChanged(String tag) {
        LogUtils.println(TAG, "onTabChanged(): tag=" + tag);
        if (TAB_MINE.equals(tag)) {
            updateTab(tag, R.id.mine_tab);
        } else if (TAB_EVENTS.equals(tag)) {
            updateTab(tag, R.id.events_tab);
        }
    }

    private void updateTab(String tag, int placeholder) {
        FragmentManager fm = getFragmentManager();
        // A fragment already registered under the tab tag is reused; only a missing one is
        // created.
        if (fm.findFragmentByTag(tag) == null) {
            if (TAB_MINE.equals(tag)) {
                // Set before the camera list fragment is created for the "mine" tab.
                MyStaticObject.getInstance().m_isMine = true;
                fm.beginTransaction().replace(placeholder, new CameraListFragment(), tag).commit();
            }
            if (TAB_EVENTS.equals(tag)) {
                fm.beginTransaction().replace(placeholder, new EventsFragment(), tag).commit();
            }
        } else {
            // if the tag is events tab and the events fragment is flagged for reloading,
            // then we will reload events fragment.
            if (TAB_EVENTS.equals(tag)) {
                if (MyStaticObject.needToReloadEventsFragment()) {
                    fm.beginTransaction().replace(placeholder, new EventsFragment(), tag).commit();
                    // Cleared after the replacement is committed, so later selections reuse the
                    // new events fragment until the flag is set again.
                    MyStaticObject.setNeedToReloadEventsFragment(false);
                }
            }
        }
    }

    private void switchTab(String tag) {
        // Guards calls made after onDestroyView has cleared the host, such as from goToEventsTab.
        if (mTabHost != null) {
            mTabHost.setCurrentTabByTag(tag);
        }
    }

    void goToEventsTab() {
        switchTab(TAB_EVENTS);
    }
}
