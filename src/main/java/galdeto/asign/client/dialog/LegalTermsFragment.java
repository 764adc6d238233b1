/*
 * Shows a non-cancellable dialog with buttons that open the terms, privacy policy and licence
 * pages and one that records acceptance. newInstance stores the signed version and the force-show
 * flag both in fields and in the argument bundle, and onCreateView reads them back from the
 * arguments, so they survive the fragment being re-created. When the user has already accepted a
 * version before, the title and info text are replaced to describe an update, and some link
 * buttons are hidden. Accepting dismisses the dialog, saves the version from newInstance to
 * UserPreferences, then notifies the listener if one is set.
 */
package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.LegalTermsActivity;

/**
 * This is a modal dialog that shows the application's legal terms & conditions depending on which legal
 * terms have been signed (given).
 *
 */
public class LegalTermsFragment extends DialogFragment {

	/**
	 * Holds the most recent fragment made by newInstance.
	 */
	static LegalTermsFragment legalTermsInstance;

	private int EULASignedVersion;
	private boolean forceShowAll;

	private View myView = null;

	private Listener listener;

	public static LegalTermsFragment newInstance(int signedEULAVersion, boolean forceShowAll) {
		LegalTermsFragment fragment = new LegalTermsFragment();
		fragment.EULASignedVersion = signedEULAVersion;
		fragment.forceShowAll = forceShowAll;
		Bundle args = new Bundle();
		args.putInt("EULASignedVersion", signedEULAVersion);
		args.putBoolean("forceShowAll", forceShowAll);
		fragment.setArguments(args);

		legalTermsInstance = fragment;
		// Blocks dismissal by back press or outside touch, so the accept button is the only way
		// this code closes the dialog.
		fragment.setCancelable(false);

		return fragment;
	}

	public static LegalTermsFragment newInstance(int signedEULAVersion) {
		return LegalTermsFragment.newInstance(signedEULAVersion, false);
	}

	/**
	 * Runs on every creation, including re-creation by the framework, so the no-title dialog style
	 * is always applied.
	 */
	public LegalTermsFragment(){
		setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

		Bundle args = getArguments();
		if(args != null) {
			EULASignedVersion = args.getInt("EULASignedVersion");
			forceShowAll = args.getBoolean("forceShowAll");
		}

		myView = inflater.inflate(R.layout.dialog_legal_terms, container, false);
		final LegalTermsFragment legalTermsFragment = this;

		// Open Terms & Conditions
		Button termsButton = (Button) myView.findViewById(R.id.legalTerms_termsAndConditionsButton);
		termsButton.setOnClickListener(view -> {
			legalTermsFragment.openURL("http://www.company.example/terms-of-service/");
		});

		// Open Privacy policy
		Button privacyButton = (Button) myView.findViewById(R.id.legalTerms_privacyPolicyButton);
		privacyButton.setOnClickListener(view -> {
			legalTermsFragment.openURL("http://www.company.example/privacy-policy/");
		});

		// Open EULA
		Button eulaButton = (Button) myView.findViewById(R.id.legalTerms_eulaButton);
		eulaButton.setOnClickListener(view -> {
			legalTermsFragment.openURL("http://www.company.example/end-user-license-agreement/");
		});

		// Accept legal terms
		Button acceptButton = (Button) myView.findViewById(R.id.legalTerms_acceptButton);
		acceptButton.setOnClickListener(view -> {
			legalTermsFragment.dismiss();

			// Saves the version passed to newInstance, not the one read from preferences below.
			UserPreferences.sharedPrefs().setSignedEULAVersion(legalTermsFragment.EULASignedVersion);

			// The listener is held only in a field, not in the arguments, so a re-created fragment
			// has none until setLegalTermsFragmentListener is called again.
			if(legalTermsFragment.listener != null) {
				legalTermsFragment.listener.onLegalTermsAccepted();
			}
		});

		// If we're showing a terms and conditions update then make it clear to the user
		int signedEULAVersion = UserPreferences.sharedPrefs().getSignedEULAVersion();
		// A stored version of 0 leaves the layout's own title and text, with all link buttons
		// shown.
		if(signedEULAVersion != 0) {
			String titleText;
			String infoText = getString(R.string.terms_of_service_info);

			boolean isUpdatingPrivacyPolicy = forceShowAll || signedEULAVersion == 1;
			boolean isUpdatingEULA = forceShowAll;

			// Taken only when forceShowAll is false and the stored version is 1: the dialog
			// announces a privacy policy update and shows only the privacy button.
			if(isUpdatingPrivacyPolicy && !forceShowAll && !isUpdatingEULA) {
				titleText = getString(R.string.cfg_updated_privacy_policy);
				infoText = getString(R.string.updated_privacy_policy_info);

				myView.findViewById(R.id.legalTerms_termsAndConditionsButton).setVisibility(View.GONE);
				myView.findViewById(R.id.legalTerms_eulaButton).setVisibility(View.GONE);
			} else if(forceShowAll && !isUpdatingPrivacyPolicy && !isUpdatingEULA) {
				titleText = getString(R.string.cfg_updated_eula);
				infoText = getString(R.string.updated_eula_info);

				myView.findViewById(R.id.legalTerms_termsAndConditionsButton).setVisibility(View.GONE);
				myView.findViewById(R.id.legalTerms_privacyPolicyButton).setVisibility(View.GONE);
			} else {
				// Reached when forceShowAll is true or the stored version is any value other than
				// 0 or 1; all buttons stay and the default info text is kept.
				titleText = getString(R.string.cfg_updated_terms_and_conditions);
			}

			TextView title = (TextView) myView.findViewById(R.id.legalTerms_titleTextView);
			TextView info = (TextView) myView.findViewById(R.id.legalTerms_infoTextView);

			title.setText(titleText);
			info.setText(infoText);
		}

		return myView;
	}

	public void openURL(String urlString) {
		// The page is opened in LegalTermsActivity, which receives the address in the
		// "kLegalTermsURL" extra.
		Intent intent = new Intent(getActivity(), LegalTermsActivity.class);
		intent.putExtra("kLegalTermsURL", urlString);

		startActivity(intent);
	}

	public interface Listener {
		void onLegalTermsAccepted();
	}

	public void setLegalTermsFragmentListener(Listener listener) {
		this.listener = listener;
	}
}
