/*
 * Shows a non-cancelable, untitled dialog for a successful send, using the skin's send-success
 * layout instead of a fixed resource. newInstance creates it, and onCreateView inflates that
 * layout and looks up its label through a second skin key.
 */
package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galdeto.asign.client.skin.AsignSkinManager;

public class SendSuccessDialogFragment extends DialogFragment {

  private View myView = null;

  public SendSuccessDialogFragment() {
    // The style is applied in the constructor, before any dialog exists, so the dialog opens with
    // no title bar on the Holo light dialog theme.
    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int send_successResId = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutSendSuccessDialog);
    myView = inflater.inflate(send_successResId, container, false);
    LoadStrings();

    return myView;

  }

  /**
   * Looks up the label on the send dialog.
   */
  private void LoadStrings() {
    int sentId = AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendSuccessTextSent);
    TextView mTextSend = (TextView) myView.findViewById(sentId);
  }

  public static SendSuccessDialogFragment newInstance() {
    SendSuccessDialogFragment fragment = new SendSuccessDialogFragment();
    // With cancelable off, only an explicit dismiss from the host closes the dialog.
    fragment.setCancelable(false);


    return fragment;
  }
}
