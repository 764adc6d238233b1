package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galdeto.asign.client.R;

import java.util.List;

/**
 * Creates and manages a small custom popup window with an image on the left side, a title text, and a panel area where the content (text, buttons, a list) can be shown.
 */
public class PopupFragment extends DialogFragment 
{
	/**
	 * Argument keys; these values survive fragment recreation, unlike the static buttons and
	 * adapter.
	 */
	private static final String kPopupDialogFragmentTitle = "kPopupDialogFragmentTitle";
	private static final String kPopupDialogFragmentContent = "kPopupDialogFragmentContent";
    private static final String kPopupDialogFragmentYPosition = "kPopupDialogFragmentYPosition";
    private static final String kPopupDialogFragmentXPosition = "kPopupDialogFragmentXPosition";
    private static final String kPopupDialogFragmentIconResource = "kPopupDialogFragmentIconResource";

	private TextView contentTextView;

	//Adding buttons.
    private LinearLayout controlsLayout;
    /**
     * Static, so every PopupFragment shares these. The latest newInstance or newListInstance call
     * decides what any instance adds in onViewCreated, and dismissing any instance clears both
     * fields.
     */
    private static List<Button> buttonsList;
    private static RecyclerView.Adapter listAdapter;

	//Icon needs to be available to tint.
	private ImageView fragmentIconImageView;
	/**
	 * Holds a color resource ID passed to tintDialogIcon before the view existed; -1 means none is
	 * pending.
	 */
	private int iconColor = -1;

    //Reference to the view which separates the TextView from the controls layout.
    private View contentSeparatorView;

	/**
	 * Create and return a new Popup fragment ready for attachment to a parent activity or fragment.
	 * @param title the title of the popup fragment
	 * @param content the text that will appear in the popup fragment content area
	 * @param buttonsList the buttons that will appear in the controls area. Can be null for no buttons.
	 * @param yCenterPosition the desired y position for the dialog
	 * @param xCenterPosition the desired x position for the dialog
	 * @param iconResourceId the ID for the icon that will appear in the top left of the title area
	 * @return the new Popup fragment;
	 */
	public static PopupFragment newInstance(
	        String title,
            String content,
            List<Button> buttonsList,
            int yCenterPosition,
            int xCenterPosition,
            int iconResourceId)
	{
		PopupFragment popupFragment = new PopupFragment();
		
		Bundle args = new Bundle();
		args.putString(kPopupDialogFragmentTitle, title);
		args.putString(kPopupDialogFragmentContent, content);
		args.putInt(kPopupDialogFragmentYPosition, yCenterPosition);
		args.putInt(kPopupDialogFragmentXPosition, xCenterPosition);
		args.putInt(kPopupDialogFragmentIconResource, iconResourceId);
		
		popupFragment.setArguments(args);

		// Buttons are not in the arguments bundle; they live only in the static field until
		// onDismiss clears it.
		PopupFragment.addButtons(buttonsList);
		
		return popupFragment;
	}

    /**
     * Create a Popup fragment which contains a recycler view.
     *
     * @param title             The title of the popup fragment.
     * @param content           The text that will appear in the popup fragment content area.
     * @param listAdapter       The recycler view adapter.
     * @param yCenterPosition   The desired y position for the dialog.
     * @param xCenterPosition   The desired x position for the dialog.
     * @param iconResourceId    The ID for the icon that will appear in the top left of the title area.
     * @return  The new Popup fragment.
     */
    public static PopupFragment newListInstance
    (
        String title,
        String content,
        RecyclerView.Adapter listAdapter,
        int yCenterPosition,
        int xCenterPosition,
        int iconResourceId
    ) {

        //Generate basic popup fragment.
        PopupFragment listFragment = newInstance(title, content, null, yCenterPosition, xCenterPosition, iconResourceId);
        //Add recycler view adapter.
        PopupFragment.listAdapter = listAdapter;
        // newInstance already stored null buttons, so a list popup starts with only the adapter's
        // list in its controls area.
        return listFragment;

    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.popup_fragment, container);
	}

    //When the dialog is dismissed, clear the static buttons list and list adapter.
    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        listAdapter = null;
        buttonsList = null;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);
    	
		//Set the dialog's title.
		TextView titleTextView = view.findViewById(R.id.popupFragment_titleTextView);
		titleTextView.setText(getArguments().getString(kPopupDialogFragmentTitle));

		//Set content text.
		contentTextView = view.findViewById(R.id.popupFragment_contentTextView);
		// This literal must stay equal to kPopupDialogFragmentContent, the key newInstance writes.
		String contentString = getArguments().getString("kPopupDialogFragmentContent");
		contentTextView.setText(contentString);

		//Get access to linear layout which hosts optional buttons and recycler view.
		controlsLayout = view.findViewById(R.id.popupFragment_controlsLayout);
		//Get reference to the separator for use later.
        contentSeparatorView = view.findViewById(R.id.popupFragment_contentSeparatorView);
        //See whether we have buttons to add.
		if (buttonsList != null) {

			//Add them to the layout.
			for (Button button : buttonsList)
			{
				// A Button can have only one parent, so one list cannot be shown by two layouts at
				// once without removing it first.
				if (button.getParent() instanceof ViewGroup) {
					((ViewGroup) button.getParent()).removeView(button);
				}
				controlsLayout.addView(button);
			}

			//Show the separator view.
			contentSeparatorView.setVisibility(View.VISIBLE);

		}

        //See if we have a Recycler View adapter to add.
        if (listAdapter != null) {

            //Add divider.
            RecyclerView recyclerView = new RecyclerView(getActivity());
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(listAdapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            //Set layout dimensions. Convert dp's to pixels first.
            int heightDpToPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
            // The list has a fixed height of 150 dp, which is 150 px at density 1.0 and 450 px at
            // density 3.0. Rows beyond that scroll, and the width fills the controls layout.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightDpToPx);
            recyclerView.setLayoutParams(layoutParams);

            // Added after any buttons, so the list sits below them.
            controlsLayout.addView(recyclerView);

        }

		//Reference the image view that will show the icon.
		fragmentIconImageView = view.findViewById(R.id.popupFragment_fragmentIconImageView);

		//Retrieve the provided resource ID for the icon.
        int iconResourceId = getArguments().getInt(kPopupDialogFragmentIconResource);
		//If we are given an icon resource ID big enough, use it to set the image.
		if (iconResourceId > 0) {
			// getInt returns 0 when the argument is absent, so a missing or zero ID hides the
			// icon.
			fragmentIconImageView.setImageDrawable(getResources().getDrawable(iconResourceId));
		//Otherwise, don't display icon.
		} else {
			fragmentIconImageView.setVisibility(View.GONE);
		}

		//If a color tint was specified prior to View creation, now is the time to apply it.
		if (iconColor != -1) {
			fragmentIconImageView.setColorFilter(getResources().getColor(iconColor));
		}

        //Retrieve desired position for dialog.
		int yCenterPosition = getArguments().getInt(kPopupDialogFragmentYPosition, 0);
		int xCenterPosition = getArguments().getInt(kPopupDialogFragmentXPosition, 0);
		
		Window window = getDialog().getWindow();
        // requestFeature must precede setting the dialog's content view, which the framework does
        // after onViewCreated.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        
        //Align dialog to the top of the parent view. (Other styling handled in XML.)
        WindowManager.LayoutParams requestedAttributes = window.getAttributes();
        requestedAttributes.gravity = Gravity.TOP;
        //Set the desired y position.
        requestedAttributes.y = yCenterPosition;
        //Set the desired x position.
        requestedAttributes.x = xCenterPosition;
        //Set attributes.
        window.setAttributes(requestedAttributes);
    }
    
    /**
	 * Construct the buttons list.
	 */
	private static void addButtons(List<Button> buttonsList) 
	{	    
		//Store the buttons list.
		PopupFragment.buttonsList = buttonsList;
    }

	/**
	 * Remove all currently displayed buttons and replace with new buttons.
	 * @param buttonsList list of new buttons to display. Can be null for no buttons.
	 */
	public void updateButtonsList(List<Button> buttonsList) 
	{
		//Update button list.
		PopupFragment.buttonsList = buttonsList;

		//Remove old views if they're there.
		if (controlsLayout != null) {

			//First, remove old button views (from the end, so removal doesn't shift the remaining indices).
			for (int index = controlsLayout.getChildCount() - 1; index >= 0; index--) {
				// Every child goes, including a RecyclerView that onViewCreated added for a list
				// popup.
				controlsLayout.removeView(controlsLayout.getChildAt(index));
			}

			//Add new ones, if we have them.
			if (buttonsList != null) {

				for (Button button : buttonsList)
				{
					controlsLayout.addView(button);
				}

			}

			//If we have a separator view, show it if there's buttons.
			if (contentSeparatorView != null) {
				// A null or empty list leaves the separator in its current state here.
				if (buttonsList != null && buttonsList.size() > 0) {
					contentSeparatorView.setVisibility(View.VISIBLE);
				}
			}

		//If we don't have a controls layout, then hide the separator view.
		} else {

			// The new list was already stored in the static field above, so onViewCreated adds it
			// once the view exists.
			if (contentSeparatorView != null) {
				contentSeparatorView.setVisibility(View.GONE);
			}

		}

    }

	/**
	 * Set a new string for the content TextView.
	 * @param content   The string to set the dialog to.
	 */
	public void setContentText(String content) {
		if (contentTextView != null) {
			contentTextView.setText(content);
		}
	}

	/**
	 * Set a new image icon resource for the dialog.
	 * @param iconResource  The R.drawable.[icon_name] ID of the desired image icon.
	 */
	public void setDialogIcon(int iconResource) {
		// Before the view exists this call does nothing; only tintDialogIcon keeps its value for
		// later.
		if (fragmentIconImageView != null) {
			fragmentIconImageView.setImageDrawable(getResources().getDrawable(iconResource));
		}
	}

	/**
	 * Tint the dialog icon to the desired colour.
	 * @param colorResource - the color ID.
	 */
	public void tintDialogIcon(int colorResource) {

		//If the image icon exists, tint it.
		if (fragmentIconImageView != null) {
			fragmentIconImageView.setColorFilter(getResources().getColor(colorResource));
		//If the icon isn't created yet, just store the color to be applied later.
		} else {
			iconColor = colorResource;
		}

	}

	/**
	 * Rotate the icon in the respective direction.
	 * @param degreeRotation	the angle to rotate to.
	 */
	public void setDialogIconRotation(float degreeRotation) {
		// Dropped when the view is not created yet.
		if (fragmentIconImageView != null) {
			fragmentIconImageView.setRotation(degreeRotation);
		}
	}
}
