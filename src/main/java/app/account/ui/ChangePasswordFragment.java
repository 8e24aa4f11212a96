/*
 * Shows a form for changing either the login password or an account PIN, chosen by a boolean
 * argument that newInstance stores and onCreate reads before onCreateView builds the views.
 * onCreateView inflates the layout once. For passwords it relabels the fields; for PINs it fills a
 * spinner from StockData.accounts. In both modes it hands the save and cancel buttons to an
 * AccountSettingsPresenter. The public methods serve that flow: validateInput checks the fields,
 * getValues reads them, showProgress and dismissProgress bracket a request, and clearFields and
 * showAlert report the outcome. onDestroy unregisters the presenter.
 */
package app.account.ui;

import com.afollestad.materialdialogs.MaterialDialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.TradingAccountAdapter2;
import app.common.StockData;
import app.model.Account;
import app.presenter.account.AccountSettingsPresenter;

import id.co.belviria.postmaterial.R;

public class ChangePasswordFragment extends Fragment {

	private View rootView;
	private AccountSettingsPresenter presenter;

	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	private Spinner accountSpinner;

	private MaterialDialog progressDialog;

	/**
	 * True for the password form and false for the PIN form. It is set only in onCreate from the
	 * "PARAMETER" argument and stays false when the fragment has no arguments.
	 */
	private boolean passwordMode;

	/**
	 * These are the character sets that validateInput searches with indexOf to count lowercase
	 * letters, uppercase letters and digits. Any other character, such as a symbol, is counted in
	 * none of them.
	 */
	private String lowercase = "abcdefghijklmnopqrstuvwxyz";
	private String uppercase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private String numeric = "0123456789";

	public static ChangePasswordFragment newInstance(boolean passwordMode) {
		final ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();

		Bundle arguments = new Bundle();
		// onCreate reads this same key back, so the mode comes from the fragment's arguments
		// rather than from a field set by the caller.
		arguments.putBoolean("PARAMETER", passwordMode);
		changePasswordFragment.setArguments(arguments);

		return changePasswordFragment;
	}
	
	@Override
	public void onDestroy() {
		if (presenter != null) {
			presenter.unregister();
		}
		super.onDestroy();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is inflated and wired only on the first call. Later calls return the same
		// rootView, so the presenter and its listeners are created once per fragment instance.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_account, container, false);

			oldPasswordInput = (EditText) rootView.findViewById(R.id.editText_old);
			newPasswordInput = (EditText) rootView.findViewById(R.id.editText_new);
			confirmPasswordInput = (EditText) rootView.findViewById(R.id.editText_confirm);

			// passwordMode is already set here because onCreate runs before onCreateView.
			if (passwordMode) {
				rootView.findViewById(R.id.linearLayout_accountPin).setVisibility(View.GONE);
				((TextView) rootView.findViewById(R.id.textView_old)).setText(R.string.old_password);
				((TextView) rootView.findViewById(R.id.textView_new)).setText(R.string.new_password);
				((TextView) rootView.findViewById(R.id.textView_confirm)).setText(R.string.confirm_password);
			} else {
				try {
					rootView.findViewById(R.id.acc_pass_rule).setVisibility(View.GONE);
				}catch (Exception ex){

				}
				accountSpinner = (Spinner) rootView.findViewById(R.id.spinner_tradingAccount);

				// The spinner gets an adapter only when accounts has entries. Otherwise save is
				// disabled, so getValues is not reached with an empty spinner.
				if (StockData.accounts.size() > 0) {
					TradingAccountAdapter2 tradingAccountAdapter2 = new TradingAccountAdapter2(getActivity(), StockData.accounts);
					accountSpinner.setAdapter(tradingAccountAdapter2);
				} else {
					// no trading account available: disable the form
					rootView.findViewById(R.id.textView_accountId).setVisibility(View.VISIBLE);
					accountSpinner.setVisibility(View.GONE);
					rootView.findViewById(R.id.button_cancel).setEnabled(false);
					rootView.findViewById(R.id.button_save).setEnabled(false);
					oldPasswordInput.setEnabled(false);
					newPasswordInput.setEnabled(false);
					confirmPasswordInput.setEnabled(false);
				}


			}


			oldPasswordInput.setTypeface(Typeface.DEFAULT);
			newPasswordInput.setTypeface(Typeface.DEFAULT);
			confirmPasswordInput.setTypeface(Typeface.DEFAULT);

			// The presenter becomes the click listener for both buttons, and onDestroy unregisters
			// it.
			presenter = new AccountSettingsPresenter(this);
			rootView.findViewById(R.id.button_save).setOnClickListener(presenter);
			rootView.findViewById(R.id.button_cancel).setOnClickListener(presenter);

		}

		return rootView;
	}

	public void showProgress(String message) {
		// A new indeterminate dialog is built only when none is showing, so a repeated call while
		// one is visible keeps the first message.
		if (progressDialog == null || !progressDialog.isShowing()) {
			MaterialDialog.Builder progressDialogBuilder = new MaterialDialog.Builder(getActivity());
			progressDialogBuilder.content(message);
			progressDialogBuilder.progress(true, 0);
			progressDialog = progressDialogBuilder.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			passwordMode = getArguments().getBoolean("PARAMETER", false);
		}

	}

	public boolean validateInput() {

		// The checks run in a fixed order and stop at the first failure, so the user sees one
		// alert at a time: empty old, empty new, empty confirm, mismatch, then length.
		if (oldPasswordInput.getText().length() == 0) {
			showAlert("Attention!", "Please Insert Old " + (passwordMode ? "Password" : "PIN"));
			return false;
		}
		if (newPasswordInput.getText().length() == 0) {
			showAlert("Attention!", "Please Insert New " + (passwordMode ? "Password" : "PIN"));
			return false;
		}
		if (confirmPasswordInput.getText().length() == 0) {
			showAlert("Attention!", "Please Insert Confirm " + (passwordMode ? "Password" : "PIN"));
			return false;
		}
		if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
			showAlert("Attention!", "Confirm and New " + (passwordMode ? "Password" : "PIN") + " is Different");
			return false;
		} else {

			String pass = newPasswordInput.getText().toString();
			// The length rule applies in both modes. A PIN of 6 or more characters passes here and
			// reaches the final return true without any character-class checks.
			if (pass.length() < 6) {
				showAlert("Attention!", (passwordMode ? "Password" : "PIN") + " mininum length is 6");
				return false;
			} else {
				// a password needs at least one lowercase letter, one uppercase letter and one digit
				if (passwordMode) {
					int l = 0;
					int u = 0;
					int f = 0;

					// Each character counts toward at most one class, with digits tested first.
					// Example: "Abc12x" gives l=3, u=1, f=2 and passes; "abc123" gives u=0 and
					// shows the uppercase alert.
					for (int i = 0; i < pass.length(); i++) {
						if (numeric.indexOf(pass.charAt(i)) >= 0)
							f++;
						else if (lowercase.indexOf(pass.charAt(i)) >= 0)
							l++;
						else if (uppercase.indexOf(pass.charAt(i)) >= 0)
							u++;
					}
					// Only the first missing class is reported, in the order lowercase, uppercase,
					// digit.
					if (l == 0) {
						showAlert("Attention!", "Password at least has one lowercase");
						return false;
					} else if (u == 0) {
						showAlert("Attention!", "Password at least has one uppercase");
						return false;
					} else if (f == 0) {
						showAlert("Attention!", "Password at least has one numeric");
						return false;
					} else {
						return true;
					}
				}

			}
		}

		return true;
	}

	public void clearFields() {
		// Empties all three inputs. The spinner exists only in PIN mode, so it is reset to its
		// first entry only then.
		oldPasswordInput.setText("");
		newPasswordInput.setText("");
		confirmPasswordInput.setText("");
		if (accountSpinner != null) {
			accountSpinner.setSelection(0);
		}
	}

	public void dismissProgress() {
		// The dialog reference is kept after dismissal. showProgress checks isShowing, so its next
		// call builds a fresh dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public String[] getValues() {

		// Password mode returns {old, new}, and PIN mode adds the selected account number as a
		// third entry. The confirm field is left out because validateInput requires it to equal
		// the new value.
		String[] values = new String[passwordMode ? 2 : 3];
		values[0] = oldPasswordInput.getText().toString();
		values[1] = newPasswordInput.getText().toString();

		if (!passwordMode) {
			values[2] = ((Account) accountSpinner.getSelectedItem()).getAccountNumber();
		}

		return values;
	}

	public boolean isPasswordMode() {
		return passwordMode;
	}

	public void showAlert(String title, String message) {
		// Each call builds and shows a separate dialog with a single OK button. The dialog is not
		// stored, so nothing here can dismiss it.
		MaterialDialog.Builder progressDialogBuilder = new MaterialDialog.Builder(getActivity());
		progressDialogBuilder.title(title);
		progressDialogBuilder.positiveText(R.string.ok);
		progressDialogBuilder.content(message);
		progressDialogBuilder.show();
	}

}
