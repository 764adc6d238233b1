package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import galdeto.asign.client.skin.AsignSkinManager;

public class ProgressDialogFragment extends DialogFragment {
    private View myView = null;
    private Typeface mFont = null;

    /**
     * onCreateView must have run first, since myView is null until then. The ID must come from the
     * same skin as the inflated layout.
     */
    public void SetProgress(int progress) {

        int progressBarId = AsignSkinManager.getValue(AsignSkinManager.Key.ViewProgressProgressBar);

        ProgressBar progressBar = (ProgressBar) myView.findViewById(progressBarId);

        // Set progress
        progressBar.setProgress(progress);
    }

    public interface ProgressDialogListener {
        void onCancelClicked(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    private ProgressDialogListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        int layoutProgressDialog = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutProgressDialog);
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View view = inflater.inflate(layoutProgressDialog, container,false);

        myView = view;

        // Store the view of the whole dialog
        // this will be used to get access to the progressbar via myView.findViewById

        int buttonCanceledId = AsignSkinManager.getValue(AsignSkinManager.Key.ViewProgressButtonCancel);
        Button btnCancel = (Button) view.findViewById(buttonCanceledId);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Do we have a listener?
                if(mListener != null)
                {
                    // Yes? Do the callback
                    mListener.onCancelClicked(ProgressDialogFragment.this);
                }
                else
                {
                    // mListener is set only in newInstance. A fragment recreated through the
                    // default constructor has none, so it logs and closes itself.
                    Log.e("ProgressDialogFrag", "Error: no mListener to assign to button clicks! Did Android create the fragment?");
                    dismiss();
                }
            }
        });

        // Apply the font to the cancel button and the sending label
       LoadStrings();

        return view;
    }


    /**
     * Relies on myView, so it must be called after the assignment in onCreateView.
     */
    private void LoadStrings()
    {
        int buttonCancelId = AsignSkinManager.getValue(AsignSkinManager.Key.ViewProgressButtonCancel);

        Button buttonCancel = (Button)myView.findViewById(buttonCancelId);
        buttonCancel.setTypeface(mFont);


        int textViewSendingId = AsignSkinManager.getValue(AsignSkinManager.Key.ViewProgressTextSending);

        TextView textViewSending = (TextView)myView.findViewById(textViewSendingId);
        textViewSending.setTypeface(mFont);
    }

    public static ProgressDialogFragment newInstance(ProgressDialogListener listener)
    {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        frag.mListener = listener;
        // Back presses and outside touches do not close this dialog, so the cancel button, through
        // the listener, is the user's way out.
        frag.setCancelable(false);

        return frag;
    }
}
