/*
 * Asks for one line of text in an alert dialog and reports the result to the hosting activity.
 * newInstance stores only the non-null strings in the arguments bundle. onCreateDialog applies
 * each key that is present and falls back to the ok and cancel string resources for the button
 * labels. onAttach requires the host to implement TextBoxDialogListener, and both buttons call it
 * with the current text, differing only in the ok flag.
 */
package galdeto.asign.client.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;

import galdeto.asign.client.R;
import galdeto.asign.client.customView.ClearableEditText;

public class TextBoxDialog extends DialogFragment {

  /**
   * Implemented by the host activity, which receives both the confirm and the cancel outcome
   * through one method.
   */
  public interface TextBoxDialogListener {
    /**
     * Called when the user dismisses the dialog.
     * @param dialog the dialog object that triggered the callback
     */
    void onTextBoxDialogResult(DialogFragment dialog, boolean ok, String caption);
  }

  static final private String ARG_PRIOR_INPUT = "caption";
  static final private String ARG_TITLE = "title";
  static final private String ARG_MESSAGE = "message";
  static final private String ARG_YES_TEXT = "yesText";
  static final private String ARG_NO_TEXT = "noText";

  private ClearableEditText mEditInput;

  // Use this instance of the interface to deliver action events
  private TextBoxDialogListener mListener;

  /**
   * Reads the edit box at click time, so the caption is what the user typed, not the prior input.
   */
  private String getCaption() {
    return mEditInput.getText().toString();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mEditInput = new ClearableEditText(getActivity());
    // Plain single-line text that capitalizes the first letter of each sentence.
    mEditInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());


    // Try to get the arguments; if they were set
    Bundle args = getArguments();

    // Defaults
    String yesBtnText = getString(R.string.ok);
    String noBtnText = getString(R.string.cancel);

    if (args != null) {
      if (args.containsKey(ARG_TITLE)) {
        b.setTitle(args.getString(ARG_TITLE));
      }

      if (args.containsKey(ARG_MESSAGE)) {
        b.setMessage(args.getString(ARG_MESSAGE));
      }

      if (args.containsKey(ARG_PRIOR_INPUT)) {
        mEditInput.setText(args.getString(ARG_PRIOR_INPUT));
      }

      if (args.containsKey(ARG_PRIOR_INPUT)) {
        // Puts the cursor after the prior input, so typing appends to it. For example, a prior
        // input of "Lunch" gives selection 5.
        mEditInput.setSelection(args.getString(ARG_PRIOR_INPUT).length());
      }

      if (args.containsKey(ARG_YES_TEXT)) {
        yesBtnText = args.getString(ARG_YES_TEXT);
      }

      if (args.containsKey(ARG_NO_TEXT)) {
        noBtnText = args.getString(ARG_NO_TEXT);
      }
    }

    final TextBoxDialog thisDialog = this;
    // Cancel also passes the typed text, so listeners must check the ok flag to tell the two
    // outcomes apart.
    b.setView(mEditInput)
        .setPositiveButton(yesBtnText, (dialog, which) -> thisDialog.mListener.onTextBoxDialogResult(thisDialog, true, getCaption()))
        .setNegativeButton(noBtnText, (dialog, which) -> thisDialog.mListener.onTextBoxDialogResult(thisDialog, false, getCaption()));

    return b.create();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // onAttach runs before onCreateDialog in the fragment lifecycle, so mListener is set before
    // any button can be clicked.
    try {
      // Instantiate the TextBoxDialogListener so we can send events to the host
      mListener = (TextBoxDialogListener) context;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(context.toString()
          + " must implement TextBoxDialog.TextBoxDialogListener");
    }
  }

  public static TextBoxDialog newInstance(String title, String message, String prompt, String okText, String cancelText) {
    TextBoxDialog d = new TextBoxDialog();

    Bundle args = new Bundle();
    // A null argument is left out of the bundle. The dialog then shows no title or message for it,
    // and the button gets its default label.
    if (title != null) {
      args.putString(ARG_TITLE, title);
    }
    if (message != null) {
      args.putString(ARG_MESSAGE, message);
    }
    if (prompt != null) {
      args.putString(ARG_PRIOR_INPUT, prompt);
    }
    if (okText != null) {
      args.putString(ARG_YES_TEXT, okText);
    }
    if (cancelText != null) {
      args.putString(ARG_NO_TEXT, cancelText);
    }

    d.setArguments(args);

    return d;
  }
}
