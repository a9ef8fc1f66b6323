/*
 * Two tutorial pages live in one layout, and only their visibility changes. The next button hides
 * page one and shows page two, and a back press forwarded from the host activity reverses that.
 * showingPage2 records which page is visible, so handleBackButtonPress can tell whether to consume
 * the press.
 */
package com.renriza.android.androidisecurityplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class DeviceSetupTutorialFragment extends Fragment {

    /**
     * True only from showPageTwo until the next showPageOne.
     */
    private boolean showingPage2 = false;

    public static DeviceSetupTutorialFragment newInstance() {
        DeviceSetupTutorialFragment fragment = new DeviceSetupTutorialFragment();
        return fragment;
    }

    public DeviceSetupTutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_setup_tutorial, container, false);

        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast needs an AppCompatActivity host. The title is set again on every resume.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.setup_camera_button_title);
            actionBar.show();
        }

    }

    private void initViews(View rootView) {
        Button nextButton = (Button) rootView.findViewById(R.id.camera_setup_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPageTwo();
            }
        });
    }

    /**
     * getView is non-null only after onCreateView, so both page switchers need the fragment's view
     * to exist.
     */
    private void showPageOne() {
        // Show page 1
        getView().findViewById(R.id.page2).setVisibility(View.GONE);
        getView().findViewById(R.id.page1).setVisibility(View.VISIBLE);
        showingPage2 = false;
    }

    private void showPageTwo() {
        // Show page 2
        getView().findViewById(R.id.page1).setVisibility(View.GONE);
        getView().findViewById(R.id.page2).setVisibility(View.VISIBLE);
        showingPage2 = true;
    }

    /**
     * Returns true when it consumed the press by going back to page one. On page one it returns
     * false, and the activity does its default back action.
     */
    protected boolean handleBackButtonPress() {
        boolean terminateBackPress = false;
        if (showingPage2) {
            showPageOne();
            terminateBackPress = true;
        }
        return terminateBackPress;
    }

}
