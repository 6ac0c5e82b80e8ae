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

import common.LanguageUtil;

/**
 * The back handling is the same as in the other settings screens: the back handler is cleared and
 * the back stack popped once.
 */
public class InstructionsFragment extends Fragment
    implements MainActivity.BackPressListener {

  @Override
  public void handleBack() {
    try {
      MainActivity activity = (MainActivity) x1();
      activity.setBackHandler(null);
      FragmentManager fm = activity.getSupportFragmentManager();
      if (fm.l0() > 0) {
        fm.S0();
      }
    } catch (Exception ignore) {}
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ((MainActivity) context).setBackHandler(this);
  }

  @Override
  public void v0(Bundle savedInstanceState) {
    super.v0(savedInstanceState);
    I1(true);
  }

  @Override
  public boolean J0(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      handleBack();
      return true;
    }
    return super.J0(item);
  }

  @Override
  public void Q0() {
    super.Q0();
    AppCompatActivity activity = (AppCompatActivity) x1();
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.t(true);
      actionBar.v(true);
      actionBar.u(16);
      actionBar.r(R.layout.custom_actionbar_settings_instruction);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Only Korean and Spanish have their own layouts; every other language falls back to the
    // default instructions layout.
    String langCode = LanguageUtil.getLanguage(y1());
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
