/*
 * Shows a non-cancelable, untitled dialog whose layout comes from the active skin rather than a
 * fixed resource. newInstance builds it, and onCreateView inflates the skin's send-error layout
 * and then looks up its label view through a second skin key.
 */
package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galdeto.asign.client.skin.AsignSkinManager;

public class SendErrorDialogFragment extends DialogFragment {

  private View myView = null;

  public SendErrorDialogFragment() {
    // Uses the Holo light dialog theme with no title bar. It is set in the constructor so that it
    // applies before the dialog is created.
    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int send_Error = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutSendErrorDialog);
    myView = inflater.inflate(send_Error, container, false);
    LoadStrings();

    return myView;

  }

  /**
   * Looks up the label on the send dialog.
   */
  private void LoadStrings() {
    int sent = AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendErrorTextSent);
    TextView mTextSend = (TextView) myView.findViewById(sent);
  }

  public static SendErrorDialogFragment newInstance() {
    SendErrorDialogFragment fragment = new SendErrorDialogFragment();
    // Back presses and outside touches do not close the dialog, so the host has to dismiss it.
    fragment.setCancelable(false);


    return fragment;
  }
}
