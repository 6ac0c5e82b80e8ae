package com.cyvatra.linkdr.linkdr20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Static privacy policy screen with its own action bar layout. Back handling and the action bar setup
 * are NoticeFragment's.
 */
public class SettingInfoPrivacyFragment extends NoticeFragment {
    /**
     * Runs after super.onResume(), so this custom view is set last. Without an action bar nothing
     * is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.custom_actionbar_settings_info_privacy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here: the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.setting_info_privacy, container, false);
    }
}
