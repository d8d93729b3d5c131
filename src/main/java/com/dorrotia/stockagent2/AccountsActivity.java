/*
 * Lists one account per StockAgency of category 2 or 6 and fills the shared login fragment when an
 * entry is picked. The account list and the fragment widgets are static, so they are shared across
 * instances. onCreate initializes preferences and the database before building the list once per
 * process, then binds an adapter tied to this instance. Picking a category 6 entry without a
 * purchase opens SubsActivity instead of the login form. A SubscriptionManager connects in
 * onCreate, refreshes in onResume, redraws the list through onStateChanged, and is disconnected
 * and cleared in onDestroy.
 */
package com.dorrotia.stockagent2;

import app.core.BuildInfo;
import app.core.DatabaseHolder;
import app.core.PreferencesHelper;
import app.accounts.Account;
import app.accounts.AccountListAdapter;
import stock.agency.AgencyRecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dorrotia.stockagent2.subs.SubsActivity;
import com.dorrotia.stockagent2.subs.SubscriptionManager;

import java.util.ArrayList;
import java.util.Objects;

public class AccountsActivity extends ThemedListActivity implements SubscriptionManager.SubscriptionListener {

	/**
	 * These statics outlive any one instance. The list is built once per process and shared by
	 * later instances; the adapter is built again for each instance.
	 */
	public static ListView listView;
    public static final ArrayList<Account> accountItems = new ArrayList<Account>();
    public static AccountListAdapter accountsAdapter = null;
	public static AccountsLoginFragment loginFragment = null;
    /**
     * Per instance. It is null after onDestroy.
     */
    public SubscriptionManager subscriptionManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts);
        // Overwritten on each onCreate, so scrolling uses the current instance's list.
        listView = getListView();

        // Both must run before the database lookups and preference reads in this class.
        PreferencesHelper.init(this);
        DatabaseHolder.initDatabase(this);

		loginFragment = (AccountsLoginFragment) 
                getFragmentManager().findFragmentById(R.id.fragmentLogin);
		// Set early because onListItemClick reads label strings through this context.
		loginFragment.context = this;
        // The edit frame stays hidden until an account is picked.
        AccountsLoginFragment.agencyFrame.setVisibility(View.GONE);

        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);

        // Any exception stops the build, and the entries added so far are kept. Because the list
        // is then non-empty, the build is not repeated in this process.
        try {
            if( accountItems.size() == 0 ) {
                for( final StockAgency stockAgency :  StockAgency.values() ) {
                    final int category = stockAgency.category;
                    if( category == 2 || category == 6 ) {
                            AgencyRecord r = DatabaseHolder.getDatabase().findAgency(
                                    stockAgency.packageSuffix);

                            // With no stored record the flag is false. Otherwise it takes the
                            // record's enabled value.
                            boolean isInactive = (r==null) ? false : r.enabled;

                            Account a = new Account(
                                    stockAgency.agencyId, 
                                    null,
                                    null,
                                    this);

                            a.inactive = isInactive;
                            accountItems.add(a);
                    }
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }

        // An adapter left over from an earlier instance has a different context and is replaced,
        // while the shared list is reused.
        if (accountsAdapter==null || accountsAdapter.getContext() != this)
            accountsAdapter = new AccountListAdapter(AccountsActivity.this, accountItems);

        // Highlight flags live on the shared accounts, so they are cleared on each create.
        for (int i = 0; i < accountsAdapter.getCount(); i++) {
            Objects.requireNonNull(accountsAdapter.getItem(i)).highlighted = false;
        }

        setListAdapter(accountsAdapter);
        accountsAdapter.notifyDataSetChanged();

        subscriptionManager = new SubscriptionManager();
        // The tag passed here is "002", while onResume uses "003".
        subscriptionManager.startConnection("002",AccountsActivity.this, this);
	}

	@Override
	// called if account is selected
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		final Account account = (Account)l.getItemAtPosition(position);

        final boolean isPremium = StockAgency.getCategory(account.agencyId) == 6;

        // purchased is a static flag on SubscriptionManager, read at the time of the click.
        if( isPremium && !SubscriptionManager.purchased ) {
            AccountsActivity.loginFragment.hideFrame();
            final Intent intent = new Intent(
                    AccountsActivity.this, SubsActivity.class);
            startActivity(intent);
        } else {
		    // Every highlight is cleared before the chosen account's is set, so exactly one row is
		    // highlighted.
		    AccountsLoginFragment.currentAgency = account;
            for( int i=0; i<accountsAdapter.getCount(); i++ )
                Objects.requireNonNull(accountsAdapter.getItem(i)).highlighted = false;
            AccountsLoginFragment.currentAgency.highlighted = true;
            // The first row cannot move up and the last cannot move down. With 5 rows, position 4
            // disables down.
            AccountsLoginFragment.moveUpButton.setEnabled(position > 0);
            AccountsLoginFragment.moveDownButton.setEnabled(position < accountsAdapter.getCount() - 1);

            AccountsLoginFragment.agencyFrame.setVisibility(View.VISIBLE);
            AccountsLoginFragment.failedLabel.setVisibility(View.INVISIBLE);
            AccountsLoginFragment.okLabel.setVisibility(View.INVISIBLE);
            loginFragment.agencyNameView.setText(account.getName());

            // Rank 3 labels the user field as email, and rank 4 labels the password field as API
            // key.
            String t = loginFragment.context.getString(R.string.username);
            if (account.getRank() == 3)
                t = loginFragment.context.getString(R.string.email);
            loginFragment.userLabel.setText(t);

            t = loginFragment.context.getString(R.string.password);
            if (account.getRank() == 4)
                t = loginFragment.context.getString(R.string.apikey);
            loginFragment.passwordLabel.setText(t);

            AccountsLoginFragment.showPasswordCheck.setText(loginFragment.context.getString(R.string.show_password));
            // The toggle stays disabled unless a stored record is found below.
            AccountsLoginFragment.useAgencyToggle.setEnabled(false);

            if (1 != account.getFeeType())
            {
                loginFragment.currencySpinner.setVisibility(View.VISIBLE);
            }
            else {
                loginFragment.currencySpinner.setVisibility(View.GONE);
            }

            AccountsLoginFragment.webLoginButton.setVisibility(View.GONE);
            AccountsLoginFragment.webLoginText.setVisibility(View.GONE);

            final int contType = StockAgency.getContributorType(AccountsLoginFragment.currentAgency.agencyId);
            // Contributor type 2 hides every credential field.
            if (2 != contType)
            {
                loginFragment.userLabel.setVisibility(View.VISIBLE);
                AccountsLoginFragment.userInput.setVisibility(View.VISIBLE);
                loginFragment.passwordLabel.setVisibility(View.VISIBLE);
                AccountsLoginFragment.passwordInput.setVisibility(View.VISIBLE);
                AccountsLoginFragment.showPasswordCheck.setVisibility(View.VISIBLE);
            } else {
                loginFragment.userLabel.setVisibility(View.GONE);
                AccountsLoginFragment.userInput.setVisibility(View.GONE);
                loginFragment.passwordLabel.setVisibility(View.GONE);
                AccountsLoginFragment.passwordInput.setVisibility(View.GONE);
                AccountsLoginFragment.showPasswordCheck.setVisibility(View.GONE);
            }

            // Outside debug builds the show-password box is always unchecked and hidden,
            // overriding the visibility set just above.
            if (!BuildInfo.debugEnabled)
            {
                AccountsLoginFragment.showPasswordCheck.setChecked(false);
                AccountsLoginFragment.showPasswordCheck.setVisibility(View.GONE);
            }

            loginFragment.offsetLayout.setVisibility(View.GONE);

            final String pkgSuffix = StockAgency.getPackageSuffix(AccountsLoginFragment.currentAgency.agencyId);

            AgencyRecord r = DatabaseHolder.getDatabase().findAgency(pkgSuffix);
            // The stored record supplies the credentials and the toggle state. Without one the
            // fields are emptied and the toggle is unchecked and disabled.
            if (r!=null)
            {
                AccountsLoginFragment.loginUser = r.user;
                AccountsLoginFragment.loginPassword = r.pwd;
                AccountsLoginFragment.useAgencyToggle.setEnabled(true);
                AccountsLoginFragment.useAgencyToggle.setChecked(r.enabled);
            }
            else
            {
                AccountsLoginFragment.loginUser = "";
                AccountsLoginFragment.loginPassword = "";
                AccountsLoginFragment.useAgencyToggle.setChecked(false);
                AccountsLoginFragment.useAgencyToggle.setEnabled(false);
            }

            // Fee type 1 hides the spinner and leaves its selection alone. The stored choice
            // defaults to 0 for fee type 3 and to 1 otherwise.
            if (1 != AccountsLoginFragment.currentAgency.getFeeType())
            {
                int currencyDefault = 3 == AccountsLoginFragment.currentAgency.getFeeType() ? 0 : 1;
                // The key is the package suffix plus a fixed ending, for example suffix "abc"
                // gives "abc_fixedCurrencyOnWebsite".
                final int curSel = PreferencesHelper.getPrefs().getInt(pkgSuffix + "_fixedCurrencyOnWebsite", currencyDefault);
                loginFragment.currencySpinner.setSelection(curSel);
            }

            // The inputs are filled from the static login values set just above.
            AccountsLoginFragment.userInput.setText(AccountsLoginFragment.loginUser);
            AccountsLoginFragment.passwordInput.setText(AccountsLoginFragment.loginPassword);

            // Redraws the list so the new highlight shows.
            accountsAdapter.notifyDataSetChanged();

            // The move buttons are shown only for accounts flagged inactive.
            AccountsLoginFragment.moveDownButton.setVisibility(account.inactive ? View.VISIBLE : View.GONE);
            AccountsLoginFragment.moveUpButton.setVisibility(account.inactive ? View.VISIBLE : View.GONE);

            AccountsLoginFragment.scrollToPosition(listView, position);
        }
	}

    @Override
    public void onStateChanged() {
        // The callback can come from the subscription manager, and the null check guards against
        // an adapter that has not been built.
        if( accountsAdapter!=null )
            accountsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        // Disconnects before clearing the field, so the connection is not left open.
        subscriptionManager.disconnect();
        subscriptionManager = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reconnects with tag "003" when no manager exists. Otherwise the existing connection
        // reloads the subscriptions.
        if(subscriptionManager == null) {
            subscriptionManager = new SubscriptionManager();
            subscriptionManager.startConnection("003",AccountsActivity.this, this);
        }
        else
            subscriptionManager.loadSubscriptions();
    }

}
