package galdeto.asign.client.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class MessageDialog extends DialogFragment {

    private static final String ARG_TITLE = "MessageDialog.title";
    private static final String ARG_MESSAGE = "MessageDialog.message";
    private static final String BUNDLE_VALUE_RES = "MessageDialog.bundle.res";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title, message;

        // Expects the arguments set by a newInstance factory. A fragment built with the bare
        // constructor has none.
        Bundle bundle = getArguments();
        // This flag decides whether the title and message arguments hold string resource ids or
        // plain strings, so it must match how the factory filled the bundle.
        if (bundle.getBoolean(BUNDLE_VALUE_RES)) {
            // Only newInstance(int, int) stores a title id. Without this check, getInt would
            // return 0, which is not a string resource id.
            title = bundle.containsKey(ARG_TITLE) ? getString(bundle.getInt(ARG_TITLE)) : null;
            message = getString(bundle.getInt(ARG_MESSAGE));
        } else {
            // Null when created through newInstance(String), and then no title is shown.
            title = bundle.getString(ARG_TITLE);
            message = bundle.getString(ARG_MESSAGE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Returns a new instance of the message dialog
     * @param message the text message to show
     * @return a new instance of the message dialog
     */
    public static MessageDialog newInstance(String message) {
        return newInstance(null, message);
    }

    /**
     * Returns a new instance of the message dialog
     * @param title the title
     * @param message the text message to show
     * @return a new instance of the message dialog
     */
    public static MessageDialog newInstance(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_VALUE_RES, false);
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Returns a new instance of the message dialog
     * @param resMessage the string res id to show
     * @return a new instance of the message dialog
     */
    public static MessageDialog newInstance(int resMessage) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_VALUE_RES, true);
        bundle.putInt(ARG_MESSAGE, resMessage);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Returns a new instance of the message dialog
     * @param resTitle the title string res id
     * @param resMessage the message string res id
     * @return a new instance of the message dialog
     */
    public static MessageDialog newInstance(int resTitle, int resMessage) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_VALUE_RES, true);
        bundle.putInt(ARG_TITLE, resTitle);
        bundle.putInt(ARG_MESSAGE, resMessage);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(bundle);
        return dialog;
    }
}
