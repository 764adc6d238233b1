/*
 * Shows a non-cancelable welcome dialog built from skin-defined views. A close button dismisses it
 * and notifies an optional Listener, and a "don't show" checkbox is written to UserPreferences.
 * Where the skin provides them, a next button swaps the first page for the second. newInstance
 * hands in the preferences and records the fragment in a static field, which onDestroy clears only
 * if the field still points to this fragment.
 */
package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.skin.AsignSkinManager;

public class WelcomeFragment extends DialogFragment {

  private View myView = null;

  public WelcomeFragment() {
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_NoActionBar);

  }

  private Listener listener;
  private UserPreferences _preferences;
  private static WelcomeFragment _currentInstance;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int welcomeLayoutId = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutWelcomeDialog);
    myView = inflater.inflate(welcomeLayoutId, container, false);

    int closeButton = AsignSkinManager.getValue(AsignSkinManager.Key.ViewWelcomeDialogButtonClose);
    ((Button) myView.findViewById(closeButton)).setOnClickListener((button) -> {
      // Dismisses before notifying, so the listener runs while the dialog is already closing. With
      // no listener set, only the dismiss happens.
      dismiss();
      if (listener != null) {
        listener.onDismissDialog();
      }
    });

    int checkBox = AsignSkinManager.getValue(AsignSkinManager.Key.ViewWelcomeDialogCheckDontShow);
    ((CheckBox) myView.findViewById(checkBox)).setOnCheckedChangeListener((checkBtn, checked) -> {
      // A fragment the system recreated has no preferences from newInstance.
      if (_preferences == null) {
        _preferences = UserPreferences.sharedPrefs();
      }
      // Stored inverted: checking the box turns the welcome message off.
      _preferences.setShowWelcomeMessage(!checked);
    });

    try {
      final ConstraintLayout firstViewLayout = (ConstraintLayout) myView.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewWelcomeDialogFirstViewLayout));
      final ConstraintLayout secondViewLayout = (ConstraintLayout) myView.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewWelcomeDialogSecondViewLayout));

      ((Button) myView.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewWelcomeDialogButtonNext)))
          .setOnClickListener(v -> {
            firstViewLayout.setVisibility(ConstraintLayout.GONE);
            secondViewLayout.setVisibility(ConstraintLayout.VISIBLE);
          });
    } catch (AsignSkinManager.AsignSkinException e) {
    }

    return myView;
  }


  public static WelcomeFragment newInstance(UserPreferences preferences) {
    WelcomeFragment fragment = new WelcomeFragment();
    fragment._preferences = preferences;
    // Each call replaces the static reference, so it always names the most recently created
    // fragment.
    _currentInstance = fragment;
    fragment.setCancelable(false);

    return fragment;
  }


  public interface Listener {
    void onDismissDialog();
  }

  public void setWelcomeFragmentListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A newer instance may have replaced the reference, so only the fragment it still names clears
    // it.
    if (_currentInstance == this) {
      _currentInstance = null;
    }
  }

}
