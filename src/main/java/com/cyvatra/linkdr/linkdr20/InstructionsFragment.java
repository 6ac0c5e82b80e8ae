/*
 * Shows a static, language-specific instructions page under a custom action bar. The host is
 * treated as MainActivity: the fragment registers as its back handler on attach. Both back presses
 * and the toolbar home button clear that handler and pop the back stack.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;

public class InstructionsFragment extends Fragment
    implements MainActivity.BackHandler {

  @Override
  public void handleBack() {
    // Any exception here, including the one requireActivity throws when detached, is dropped
    // silently.
    try {
      MainActivity activity = (MainActivity) requireActivity();
      activity.setBackHandler(null);
      FragmentManager fm = activity.getSupportFragmentManager();
      if (fm.getBackStackEntryCount() > 0) {
        fm.popBackStack();
      }
    } catch (Exception ignore) {}
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ((MainActivity) context).setBackHandler(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onOptionsItemSelected receives the toolbar home button.
    setHasOptionsMenu(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      handleBack();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    AppCompatActivity activity = (AppCompatActivity) requireActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
      actionBar.setCustomView(R.layout.custom_actionbar_settings_instruction);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The language code picks the layout: "ko" and "es" have their own instruction layouts, and
    // every other code falls back to the default one.
    String langCode = LanguageUtil.getLanguage(requireContext());
    int layoutId;
    if ( langCode.equals("ko")) {
      layoutId = R.layout.setting_instructions_ko;
    } else if ( langCode.equals("es")) {
      layoutId = R.layout.setting_instructions_es;
    } else {
      layoutId = R.layout.setting_instructions;
    }
    return (ViewGroup) inflater.inflate(layoutId, container, false);
  }


}
