/*
 * Shows the login panel for one account in the accounts list and keeps its widgets and the
 * selected Account in static fields so other classes can reach them. onCreateView binds the views,
 * restores the show-password preference and the labels saved by onSaveInstanceState, and wires the
 * listeners. The arrow buttons swap sortIndex values with the neighbouring entry of
 * AccountsActivity.accountsAdapter and persist both. The toggle adds or removes the account in
 * MainActivityBase.agencyAdapter and then calls saveLogin, which writes user, password and enabled
 * state to the "agency" table, stores the currency choice and broadcasts a widget refresh. The
 * test button hands the typed credentials to the Account and starts its update.
 */
package com.dorrotia.stockagent2;

import app.core.DatabaseHolder;
import app.core.PreferencesHelper;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android.database.SQLException;

import app.accounts.Account;

import stock.agency.AgencyRecord;
import stock.agency.StockRepository;

public class AccountsLoginFragment extends Fragment {

	/**
	 * The account whose panel is shown; the move, test and web login listeners, updateAgencyList
	 * and saveLogin all dereference it, so it must be assigned before those controls are used.
	 */
	static public Account currentAgency;
	/**
	 * Last credentials read from the inputs; only saveLogin assigns them.
	 */
	static public String loginUser, loginPassword;
	/**
	 * These view fields are reassigned on every onCreateView, so they always point at the most
	 * recently inflated layout.
	 */
	static public FrameLayout agencyFrame;
	static public Button webLoginButton;
	static public TextView webLoginText;
	static public EditText userInput, passwordInput;
	static public CheckBox showPasswordCheck, useAgencyToggle;
	static public ProgressBar loginProgress;
	static public ImageButton moveUpButton, moveDownButton;
	static public TextView okLabel, failedLabel;
	public TextView agencyNameView = null, userLabel = null, passwordLabel = null;
	public Spinner currencySpinner = null;
	public LinearLayout offsetLayout = null;
	public EditText offsetInput = null;
	/**
	 * Created and shown by the test button with setCancelable(false); this class never dismisses
	 * it.
	 */
	public ProgressDialog progressDialog = null;
	public Context context = null;
	// Create the fragment view:
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_accounts_login, container, false);
		// All setup is inside one try, so any exception is printed and the view is still returned
		// with whatever listeners were attached before the failure.
		try {
			agencyFrame = view.findViewById(R.id.frameLayout); // logo, login etc.
			agencyNameView = view.findViewById(R.id.agencyName);
			Button closeButton = view.findViewById(R.id.buttonX);
			webLoginButton = view.findViewById(R.id.buttonWebLogin);
			webLoginText = view.findViewById(R.id.textViewWebLogin);
			userLabel = view.findViewById(R.id.textViewUser);
			userInput = view.findViewById(R.id.editUser);
			passwordLabel = view.findViewById(R.id.textViewPassword);
			passwordInput = view.findViewById(R.id.editPassword);
			showPasswordCheck = view.findViewById(R.id.checkBoxShowPassword);
			ImageButton testButton = view.findViewById(R.id.buttonTest);
			loginProgress = view.findViewById(R.id.progressBarLogin);
			moveUpButton = view.findViewById(R.id.buttonUp);
			moveDownButton = view.findViewById(R.id.buttonDown);
			okLabel = view.findViewById(R.id.textViewOk);
			failedLabel = view.findViewById(R.id.textViewFAILED);
			useAgencyToggle = view.findViewById(R.id.toggleButtonUseAgency);
			// The toggle starts disabled and unchecked, and the progress bar and currency spinner
			// start hidden.
			useAgencyToggle.setEnabled(false);
			useAgencyToggle.setChecked(false);
			loginProgress.setVisibility(View.GONE);
			currencySpinner = view.findViewById(R.id.spinnerCurrency);
			currencySpinner.setVisibility(View.GONE);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.currency_array,
					R.layout.spinner_item_currency);
			currencySpinner.setAdapter(adapter);
			offsetLayout = view.findViewById(R.id.layoutOffset);
			offsetInput = view.findViewById(R.id.editTextOffset);
			Button offsetSaveButton = view.findViewById(R.id.buttonOffsetSave);
			context = getActivity();
			PreferencesHelper.init(context);
			// The show-password choice is one global preference, not one per agency, and defaults
			// to false, which masks the password.
			boolean showPasswordPref = PreferencesHelper.getPrefs().getBoolean("loginShowPassword", false);
			showPasswordCheck.setChecked(showPasswordPref);
			
			if (!showPasswordPref)
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			else
				passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			
			// bundle is the saved instance state; the three labels come back from the keys written
			// in onSaveInstanceState, or "" when a key is missing.
			if (bundle != null) {
				agencyNameView.setText(bundle.getString("agencyName", ""));
				passwordLabel.setText(bundle.getString("passwordTitle", ""));
				userLabel.setText(bundle.getString("userTitle", ""));
			}
			
			offsetSaveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Save to private preference (not "agency specific"):
					String prefString = offsetInput.getText().toString();
					// Uses PreferencesHelper.prefs directly, which relies on the init(context)
					// call above; the text is stored as typed, with no check that it is a number.
					SharedPreferences.Editor prefsEditor = PreferencesHelper.prefs.edit();
					prefsEditor.putString("rf123_offset_value", prefString);
					prefsEditor.apply();
					Toast.makeText(context, "Saved offset!", Toast.LENGTH_LONG).show();
				}
			});
			
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					hideFrame();
				}
			});
			
			moveUpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Moving up is allowed only when sortIndex is above 1, so an account with
					// index 1 or lower stays put.
					int ix = currentAgency.sortIndex;
					if (ix > 1) {
						int i = -1;
						boolean found = false;
						try {
							// This loop has no early exit, so i ends at the last adapter position
							// whose agencyId matches.
							for (int n = 0; n < AccountsActivity.accountsAdapter.getCount(); n++) {
								Account acc = AccountsActivity.accountsAdapter.getItem(n);
								assert acc != null;
								if (acc.agencyId == currentAgency.agencyId) {
									i = n;
									found = true;
								}
							}
							if (found) {
								Account otherAcc = AccountsActivity.accountsAdapter.getItem(i - 1);
								assert otherAcc != null;
								int sa = currentAgency.sortIndex;
								int sb = otherAcc.sortIndex;
								// The two indexes are swapped; when they are equal, a swap would
								// change nothing, so the neighbour gets one more, e.g. both 3
								// gives current 3 and neighbour 4.
								if (sb == sa) ix++;
								currentAgency.sortIndex = sb;
								otherAcc.sortIndex = ix;
								AccountsActivity.accountsAdapter.notifyDataSetChanged();
								scrollToPosition(AccountsActivity.listView, i - 1);
								// Each Account persists its own new index, so both sides of the
								// swap are saved.
								currentAgency.saveSortIndex();
								otherAcc.saveSortIndex();
							}
						}
						catch (Exception ignored) {}
					}
					//reorder list
				}
			});
			
			moveDownButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int i = -1;
					boolean found = false;
					// Unlike moving up, this loop stops at the first match and there is no lower
					// bound on sortIndex; the last position is excluded by the check below.
					for (int n = 0; (n < AccountsActivity.accountsAdapter.getCount()) && (!found); n++) {
						Account acc = AccountsActivity.accountsAdapter.getItem(n);
						assert acc != null;
						if (acc.agencyId == currentAgency.agencyId) {
							i = n;
							found = true;
						}
					}
					if (found && (i < AccountsActivity.accountsAdapter.getCount() - 1)) {
						Account otherAcc = AccountsActivity.accountsAdapter.getItem(i + 1);
						assert otherAcc != null;
						int sa = currentAgency.sortIndex;
						int sb = otherAcc.sortIndex;
						int ix = currentAgency.sortIndex;
						// Equal indexes are split the other way: both 3 gives current 3 and
						// neighbour 2.
						if (sb == sa) ix--;
						currentAgency.sortIndex = sb;
						otherAcc.sortIndex = ix;
						AccountsActivity.accountsAdapter.notifyDataSetChanged();
						scrollToPosition(AccountsActivity.listView, i + 1);
						currentAgency.saveSortIndex();
						otherAcc.saveSortIndex();
					}
				}
			});
			
			useAgencyToggle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The main list is adjusted first, then saveLogin stores the enabled state
					// read from the same toggle.
					updateAgencyList(useAgencyToggle.isChecked());
					saveLogin();
				}
			});
			// test button:
			testButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final AccountsLoginFragment lf = AccountsLoginFragment.this;
					failedLabel.setVisibility(View.INVISIBLE);
					okLabel.setVisibility(View.INVISIBLE);
					loginProgress.setVisibility(View.VISIBLE);
					// The typed credentials go to the account only as pending values; saveLogin is
					// not called, so a test does not write the database.
					currentAgency.pendingUser = userInput.getText().toString();
					currentAgency.pendingPassword = passwordInput.getText().toString();
					currentAgency.hasPendingLogin = true;
					currentAgency.loginFragment = lf;
					// The update starts before the progress dialog is built and shown.
					currentAgency.startUpdate(false);
					// show the progress dialog:
					lf.progressDialog = new ProgressDialog(lf.context);
					lf.progressDialog.setTitle(getString(R.string.app_name));
					lf.progressDialog.setMessage(getString(R.string.test_login));
					lf.progressDialog.setCancelable(false);
					lf.progressDialog.show();
				}
			});
			
			showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					// Same choice as at creation: HideReturnsTransformationMethod shows the
					// password as plain text.
					if (!checked) passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					else passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					final SharedPreferences.Editor prefsEditor = PreferencesHelper.prefs.edit();
					prefsEditor.putBoolean("loginShowPassword", checked);
					prefsEditor.apply();
				}
			});
			
			webLoginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String loginUrl = "";
					// Only contributor type 2 supplies a URL, taken from the update task's tag;
					// for any other type the URL stays empty and the click does nothing.
					int contributorType = StockAgency.getContributorType(currentAgency.agencyId);
					if (contributorType == 2) {
						loginUrl = currentAgency.updateTask.getTag();
					}
					if (!loginUrl.isEmpty()) {
						failedLabel.setVisibility(View.INVISIBLE);
						okLabel.setVisibility(View.INVISIBLE);
						Intent i = new Intent(getActivity(), WebActivity.class);
						i.putExtra("URL", loginUrl);
						i.putExtra("AgencyID", currentAgency.agencyId);
						i.putExtra("title", StockAgency.getKey(currentAgency.agencyId));
						startActivity(i);
					}
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Looks up the current agency in the main adapter by agencyId, adds a new Account only when
	 * enabling and it is absent, and removes it only when disabling and it is present, so repeated
	 * calls never duplicate an entry. It then copies enable into currentAgency.inactive and
	 * refreshes the accounts list.
	 */
	public final void updateAgencyList(boolean enable) {
		//add or remove agency from agencies list
		int i = -1;
		boolean found = false;
		for (int n = 0; (n < MainActivityBase.agencyAdapter.getCount()) && (!found); n++) {
			Account acc = MainActivityBase.agencyAdapter.getItem(n);
			assert acc != null;
			if (acc.agencyId == currentAgency.agencyId) {
				found = true;
				i = n;
			}
		}
		if (enable && !found) {
			Account newAcc = new Account(currentAgency.agencyId, MainActivityBase.footerFragment, null, context);
			MainActivityBase.agencyAdapter.add(newAcc);
			MainActivityBase.agencyAdapter.notifyDataSetChanged();
		}
		else if (!enable && found) {
			Account acc = MainActivityBase.agencyAdapter.getItem(i);
			MainActivityBase.agencyAdapter.remove(acc);
			MainActivityBase.agencyAdapter.notifyDataSetChanged();
		}
		currentAgency.inactive = enable;
		AccountsActivity.listView.invalidateViews();
		AccountsActivity.accountsAdapter.notifyDataSetChanged();
	}
	
	public final void saveLogin() {
		// saves the login (user/password) to the database
		loginUser = userInput.getText().toString();
		loginPassword = passwordInput.getText().toString();
		
		//get or create agency entry
		String stripped_key = StockAgency.getPackageSuffix(currentAgency.agencyId);
		AgencyRecord agencyRecord = DatabaseHolder.getDatabase().findAgency(stripped_key);
		if (agencyRecord == null) {
			agencyRecord = new AgencyRecord();
			agencyRecord.classname = StockAgency.getPackageSuffix(currentAgency.agencyId);
		}
		agencyRecord.pwd = loginPassword;
		agencyRecord.user = loginUser;
		agencyRecord.enabled = useAgencyToggle.isChecked();
		StockRepository repository = DatabaseHolder.getDatabase();
		try {
			// A rowId above 0 marks a stored row to update; otherwise a new row is inserted and
			// the returned id kept in rowId, so a later save on the same record updates it.
			if (agencyRecord.rowId > 0L) {
				// update the existing entry
				ContentValues values = new ContentValues();
				values.put("classname", agencyRecord.classname);
				values.put("user", agencyRecord.user);
				// The password is stored after desTransform with the fixed key and Boolean.FALSE,
				// while agencyRecord.pwd keeps the plain text; global_id is always written as
				// null.
				values.put("pwd", repository.desTransform(agencyRecord.pwd, "YOUR_PASSWORD_KEY", Boolean.FALSE));
				values.put("global_id", (Integer) null);
				values.put("state", agencyRecord.enabled);
				String[] whereArgs = {String.valueOf(agencyRecord.rowId)};
				try {
					repository.agencyDb.updateRows(null, "agency", values, "_id=?", whereArgs);
				}
				catch (SQLException e) {
					// An SQLException from the update is printed; any other exception from either
					// branch is dropped by the outer catch, and the currency and widget steps
					// still run.
					e.printStackTrace();
				}
			}
			else {
				// insert a new entry
				ContentValues values = new ContentValues();
				values.put("classname", agencyRecord.classname);
				values.put("user", agencyRecord.user);
				values.put("pwd", repository.desTransform(agencyRecord.pwd, "YOUR_PASSWORD_KEY", Boolean.FALSE));
				values.put("global_id", (Integer) null);
				values.put("state", agencyRecord.enabled);
				agencyRecord.rowId = repository.agencyDb.insertRow("agency", values);
			}
		}
		catch (Exception ignored) {}
		
		// Save the selected currency for the agency:
		int ix = currentAgency.getFeeType();
		// The currency is not saved when getFeeType() is 1. What is stored is the spinner
		// position, not the currency text.
		if (ix != 1) {
			// The spinner position, not the currency text, is stored under the suffix key plus
			// "_fixedCurrencyOnWebsite", e.g. suffix "abc" gives "abc_fixedCurrencyOnWebsite".
			ix = currencySpinner.getSelectedItemPosition();
			final SharedPreferences.Editor prefsEditor = PreferencesHelper.prefs.edit();
			prefsEditor.putInt(stripped_key + "_fixedCurrencyOnWebsite", ix);
			prefsEditor.apply();
		}
		// Update the agency in the widget:
		Intent intent = new Intent(getActivity().getApplicationContext(), StockAgentAppWidget.class);
		intent.setAction("STOCKAGENTNX_WIDGET_RECREATE_AGENCIES_AND_UPDATE");
		getActivity().getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Ignores a null list or an out-of-range position and scrolls only when the target lies
	 * outside the visible range. Example: first visible 10, last 19, position 25 gives
	 * setSelection(25 - 19 + 10 + 1) = setSelection(17); position 5 gives setSelection(5).
	 */
	public static void scrollToPosition(ListView v, int position) {
		if (v == null) return;
		if (position < 0) return;
		if (position >= v.getCount()) return;
		int firstItem = v.getFirstVisiblePosition();
		int lastItem = v.getLastVisiblePosition();
		// scroll only when the position is outside the visible range
		if (position < firstItem) {
			v.setSelection(position);
		} else if (position >= lastItem) {
			v.setSelection(position - lastItem + firstItem + 1);
		}
	}
	
	/**
	 * Hides the panel and clears highlighted on every account; no adapter notify is made here, so
	 * the list shows the change on its next redraw.
	 */
	public void hideFrame() {
		agencyFrame.setVisibility(View.GONE);
		for (int i = 0; i < AccountsActivity.accountsAdapter.getCount(); i++) {
			Account agency = AccountsActivity.accountsAdapter.getItem(i);
			assert agency != null;
			agency.highlighted = false;
		}
	}
	
	/**
	 * Stores the three label texts that onCreateView reads back from its bundle.
	 */
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		outBundle.putString("agencyName", agencyNameView.getText().toString());
		outBundle.putString("passwordTitle", passwordLabel.getText().toString());
		outBundle.putString("userTitle", userLabel.getText().toString());
	}
}
