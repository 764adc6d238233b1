/*
 * Shows a titled list of every Priority constant and passes the tapped one to a SelectionListener.
 * onCreateDialog builds the row labels from mPriorities through getPriorityNames, and the click
 * index maps back into that same array, so both depend on one shared order. The listener is set
 * only through newInstance, so a fragment rebuilt through the no-argument constructor reports no
 * selection.
 */
package galdeto.asign.client.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import galdeto.asign.client.task.Priority;

public class PriorityDialog extends DialogFragment {

    private SelectionListener mListener;
    private Priority[] mPriorities;

    // Required empty ctor for fragment instantiation
    public PriorityDialog() {
        mPriorities = Priority.values();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select priority");

        builder.setItems(getPriorityNames(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // which is the tapped row index; since cs[i] was built from mPriorities[i],
                    // row 0 maps back to the first constant.
                    mListener.onItemSelected(PriorityDialog.this, mPriorities[which]);
                }
            }
        });

        return builder.create();
    }

    private CharSequence[] getPriorityNames() {
        CharSequence[] cs = new CharSequence[mPriorities.length];

        for (int i = 0; i < mPriorities.length; i++) {
            // Each label is the constant's toString value, so changing that text changes what the
            // list shows.
            cs[i] = mPriorities[i].toString();
        }

        return cs;
    }

    public static PriorityDialog newInstance(SelectionListener listener) {
        // Null is rejected here so a dialog built through newInstance always reports the selection.
        if (listener == null) {
            throw new IllegalArgumentException("A selection listener must be provided");
        }

        PriorityDialog f = new PriorityDialog();
        f.mListener = listener;
        return f;
    }

    public interface SelectionListener {
        void onItemSelected(PriorityDialog dialog, Priority priority);
    }
}
