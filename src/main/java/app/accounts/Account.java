/*
 * Holds one agency account's state: its latest balance text, the change from the previous reading,
 * the daily and monthly change totals, the notification flags and the list-row views it writes
 * into. The constructor restores that state from shared preferences through loadState, which also
 * pushes the totals to the footer or update service when either is given. startUpdate builds a
 * NetworkTask for the agency by reflection and runs it. updateAmount takes a new balance, filters
 * it through replicatedAmount, updates the row, raises sale or payment notifications, rolls the
 * daily and monthly totals, then persists everything through save(false).
 */
package app.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.NotificationHelper;
import app.core.PreferencesHelper;

import com.dorrotia.stockagent2.AccountsLoginFragment;
import com.dorrotia.stockagent2.MainActivityBase;
import com.dorrotia.stockagent2.MainFooterFragment;
import com.dorrotia.stockagent2.StockAgency;
import com.dorrotia.stockagent2.StockAgentUpdateService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Account {
    public final int agencyId;
    public final StockAgentUpdateService updateService;
    public final MainFooterFragment footerFragment;
    public final Context context;

    /**
     * Position in the list; loadState replaces any value of zero or below with agencyId, so -1
     * only lasts until then.
     */
    public int sortIndex = -1;
    public boolean loading = false;
    public String subtitle = "";
    public NetworkTask updateTask = null;
    public TextView resultView = null;
    public TextView diffView = null;
    public ProgressBar progressBar = null;
    public AccountsLoginFragment loginFragment = null;

    public String currentAmount = "";
    public String diffNewAmount = "";
    public String diffDailyAmount = "";
    public String diffDailyDate = "";
    public String diffMonthlyAmount = "";
    public String diffMonthlyDate = "";
    /**
     * Counts near-zero readings that replicatedAmount has answered with the previous balance; it
     * returns to 0 only on the fourth such reading.
     */
    public int failCount = 0;
    public String pendingUser = "";
    public String pendingPassword = "";
    public boolean hasPendingLogin = false;
    public boolean inactive = false;
    public boolean highlighted = false;
    public boolean notifySale = false;
    public boolean notifyPayment = false;
    public boolean notifyEnabled = false;
    /**
     * In memory takes 1, 2 or 3; save stores it as 0, 1 or 2 and loadState maps it back, reading
     * any unknown stored value as 1. Both list adapters pick the row's status light from it.
     */
    public int updateState = 1;

    /**
     * Scans StockAgency.values() for the agency with this agencyId; with no match the fee type
     * defaults to 1.
     */
    public int getFeeType() {
        int feeType = 1;
        StockAgency[] agencies = StockAgency.values();
        for (StockAgency agency : agencies) {
            if (agency.agencyId == agencyId) {
                feeType = agency.feeType;
                break;
            }
        }
        return feeType;
    }

    /**
     * Same linear lookup as getFeeType, returning the agency's rank, or 1 if no agency has this
     * id.
     */
    public int getRank() {
        int rank = 1;
        StockAgency[] agencies = StockAgency.values();
        for (StockAgency agency : agencies) {
            if (agency.agencyId == agencyId) {
                rank = agency.rank;
                break;
            }
        }
        return rank;
    }


    /**
     * Shared by all accounts; while it is null, refreshDiffView does nothing and updateAmount
     * skips the activity-wide refresh.
     */
    public static MainActivityBase activity = null;

    /**
     * loadState runs last because it reads footerFragment, updateService and context to decide
     * where to publish the restored totals, so those fields must be set first.
     */
    public Account(int agencyId, MainFooterFragment footerFragment, StockAgentUpdateService updateService, Context context) {
        this.agencyId = agencyId;
        this.footerFragment = footerFragment;
        this.updateService = updateService;
        this.context = context;

        loadState();
    }

    @SuppressWarnings("unchecked")
    public void startUpdate(boolean silent) {
        String className = "";

        // Any running task is cancelled first, so updateTask only ever tracks the newest task.
        cancelUpdate();

        className = StockAgency.getAgencyClassName(agencyId);

        // An agency whose class name is empty has no task, and the call then does nothing further.
        if (!className.isEmpty()) {
            Class<NetworkTask> taskClass = null;
            Constructor<NetworkTask> ctor = null;
            NetworkTask task = null;

            try {
                // The named class is loaded by reflection and needs a public no-argument
                // constructor; if the class cannot be found the update is abandoned after logging.
                taskClass = (Class<NetworkTask>) Class.forName(className);
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
                return;
            }

            try {
                ctor = taskClass.getConstructor();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            try {
                task = ctor.newInstance();
                updateTask = task;

                // Credentials queued for a login are handed to the new task once and then cleared
                // from this object; otherwise the task initialises from the stored account and
                // gets the silent flag.
                if (hasPendingLogin) {
                    updateTask.initWithCredentials(this, pendingUser, pendingPassword);
                    pendingUser = "";
                    pendingPassword = "";
                }
                else {
                    updateTask.initFromAccount(this, silent);
                }

                // THREAD_POOL_EXECUTOR lets the tasks of several accounts run in parallel instead
                // of queueing on AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getName() {
        return StockAgency.getKey(agencyId);
    }

    /**
     * Writes only the sort index, and writes nothing when the agency has no package suffix or the
     * preferences are not loaded yet.
     */
    public void saveSortIndex() {
        String keyPrefix = StockAgency.getPackageSuffix(agencyId);
        if (keyPrefix.isEmpty() || PreferencesHelper.prefs == null) return;

        SharedPreferences.Editor editor = PreferencesHelper.prefs.edit();
        editor.putInt(keyPrefix + "mSortIndex", sortIndex);
        editor.apply();
    }

    /**
     * Guards against a zero reading (within ±0.001) while the stored balance is positive: the
     * stored balance comes back for three such readings, and the fourth resets failCount and lets
     * the zero through. Example: current "12.50" and four zero readings give "12.50", "12.50",
     * "12.50", then the zero, with failCount at 1, 2, 3, 0. failCount is reset only in that
     * branch, so zero readings split by non-zero ones still add up. A stored balance of zero or
     * below never triggers the guard.
     */
    final String replicatedAmount(String newAmount) {
        String result = "";

        // The input is formatted before it is parsed, so every accepted result is the formatted
        // text, not the caller's raw string.
        newAmount = CurrencyFormatter.formatText(newAmount);

        double newValue = CurrencyFormatter.parseAmount(newAmount);
        if (newValue < 0.001 && newValue > -0.001) {
            double currentValue = CurrencyFormatter.parseAmount(currentAmount);
            if (currentValue > 0.001) {
                if (++failCount <= 3) {
                    result = currentAmount;
                }
                else {
                    failCount = 0;
                    result = newAmount;
                }
            }
            else {
                result = newAmount;
            }
        }
        else {
            result = newAmount;
        }

        return result;
    }

    /**
     * Returns the filtered amount, which can be the previous balance rather than the argument. The
     * change is the difference in dollars between the stored and new amounts, so currentAmount
     * must still hold the previous reading on entry.
     */
    public String updateAmount(String newAmount) {
        newAmount = replicatedAmount(newAmount);

        if (resultView != null) {
            resultView.setText(newAmount);
            // The list adapter held by MainActivityBase is told to redraw only when this account
            // has a bound row.
            MainActivityBase.agencyAdapter.notifyDataSetChanged();
        }

        String currentAmountOld = currentAmount;
        currentAmount = newAmount;

        double newDbl = CurrencyFormatter.toDollars(currentAmount);
        double oldDbl = CurrencyFormatter.toDollars(currentAmountOld);

        // Example: a previous 10.00 and a new 12.50 give a change of 2.50; a reading held back by
        // replicatedAmount gives a change of zero.
        diffNewAmount = CurrencyFormatter.formatValue(newDbl - oldDbl);

        if (notifyEnabled && (notifySale || notifyPayment)) {
            double diffDbl = CurrencyFormatter.parseAmount(diffNewAmount);
            // An empty or unparsable threshold falls back to 0.0, and then every non-zero change
            // notifies.
            String notificationThresholdStr = PreferencesHelper.getPrefs().getString("notification_threshold", "0.0");
            double notificationThreshold = 0.0;

            if (!notificationThresholdStr.isEmpty()) {
                try {
                    notificationThreshold = Double.valueOf(notificationThresholdStr);
                }
                catch (NumberFormatException e) {
                }
            }

            // Sale and payment exclude each other through else-if. Example with a threshold of 5:
            // a change of +7 notifies a sale and +3 does not; a change of -7 notifies a payment
            // and -3 does not. The payment text negates the change so it shows as a positive
            // amount.
            if (notifySale && diffDbl > 0.0) {
                String title = getName();
                String body = "Sale " + CurrencyFormatter.formatText(diffNewAmount) + "  (total " + CurrencyFormatter.formatText(currentAmount) + ")";

                if (diffDbl > notificationThreshold) {
                    NotificationHelper.getInstance().showNotification(context,  title, body, false, agencyId);
                }
            }
            else if (notifyPayment && diffDbl < 0.0) {
                String title = getName();
                String body = "Payment " + CurrencyFormatter.formatValue(-1.0 * CurrencyFormatter.toDollars(diffNewAmount));

                if (diffDbl < -notificationThreshold) {
                    NotificationHelper.getInstance().showNotification(context,  title, body, true, agencyId);
                }
            }
        }

        String statsDiffAmount = diffNewAmount;
        // Parsed like the notification threshold: an empty or unparsable value means 0.0.
        String payoutThresholdStr = PreferencesHelper.getPrefs().getString("statistics_payout_threshold", "0.0");
        double payoutThreshold = 0.0;
        if (!payoutThresholdStr.isEmpty()) {
            try {
                payoutThreshold = Double.valueOf(payoutThresholdStr);
            } catch (NumberFormatException e) {
            }
        }
        double diff = CurrencyFormatter.parseAmount(statsDiffAmount);
        // A change at or below minus the payout threshold counts as a payout and adds zero to the
        // daily and monthly totals. With the default 0.0 every negative change is dropped; with
        // 100, a change of -50 still lowers the totals and -150 does not.
        if (diff <= -payoutThreshold) {
            statsDiffAmount = "0.0";
        }

        // Both period keys come from one Date, so the daily and monthly keys agree even when the
        // call runs across midnight.
        Date date = new Date();
        SimpleDateFormat dateFormatDaily = new SimpleDateFormat("yyyy-MM-dd");
        String filterDaily = dateFormatDaily.format(date);

        // A change on the stored day adds to the daily total; on a new day the total restarts from
        // this change. Example: a stored date of yesterday with a total of 8.00 and a change of
        // 2.00 gives 2.00, not 10.00.
        if (filterDaily.contentEquals(diffDailyDate)) {
            diffDailyAmount = CurrencyFormatter.addAmounts(statsDiffAmount, diffDailyAmount);
        }
        else {
            diffDailyAmount = statsDiffAmount;
        }

        diffDailyDate = filterDaily;


        SimpleDateFormat dateFormatMonthly = new SimpleDateFormat("yyyy-MM");
        String filterMonthly = dateFormatMonthly.format(date);

        // Same rule by month, keyed by year and month.
        if (filterMonthly.contentEquals(diffMonthlyDate)) {
            diffMonthlyAmount = CurrencyFormatter.addAmounts(statsDiffAmount, diffMonthlyAmount);
        }
        else {
            diffMonthlyAmount = statsDiffAmount;
        }

        diffMonthlyDate = filterMonthly;

        refreshDiffView();

        // save(false) also writes the daily total to the database under diffDailyDate, which was
        // just set to today.
        save(false);

        // The activity-wide refresh runs only when an activity is set and notifications are
        // enabled.
        if (activity != null && notifyEnabled) {
            MainActivityBase.refreshData();
        }

        return newAmount;
    }

    /**
     * With no package suffix nothing is read from preferences and the fields keep their current
     * values; the sortIndex fallback below still applies.
     */
    public void loadState() {
        String keyPrefix = StockAgency.getPackageSuffix(agencyId);
        if (!keyPrefix.isEmpty()) {
            currentAmount = PreferencesHelper.getPrefs().getString(keyPrefix + "mCurrentAmount", "");
            diffNewAmount = PreferencesHelper.getPrefs().getString(keyPrefix + "mDiffNewAmount", "");
            diffDailyAmount = PreferencesHelper.getPrefs().getString(keyPrefix + "mDiffDailyAmount", "");
            diffDailyDate = PreferencesHelper.getPrefs().getString(keyPrefix + "mDiffDailyDate", "");
            diffMonthlyAmount = PreferencesHelper.getPrefs().getString(keyPrefix + "mDiffMonthlyAmount", "");
            diffMonthlyDate = PreferencesHelper.getPrefs().getString(keyPrefix + "mDiffMonthlyDate", "");
            sortIndex = PreferencesHelper.getPrefs().getInt(keyPrefix + "mSortIndex", -1);

            // The stored state moves up one step: 1 becomes 2, 2 becomes 3, and 0 or any other
            // value becomes 1, which reverses the mapping in save.
            int state = PreferencesHelper.getPrefs().getInt(keyPrefix + "mLastUpdateState", 0);
            switch (state) {
                case 1:
                    state = 2;
                    break;
                case 2:
                    state = 3;
                    break;
                default:
                    state = 1;
                    break;
            }

            updateState = state;

            // The loaded state is also copied onto the first account in MainActivityBase.agencies
            // with the same agencyId, which may be a different object from this one.
            if (MainActivityBase.agencies != null && MainActivityBase.agencies.size() > 0) {
                for (Account account : MainActivityBase.agencies) {
                    if (account.agencyId == agencyId) {
                        account.updateState = updateState;
                        break;
                    }
                }
            }
        }

        // Zero and the default -1 both fall back to agencyId, so an account without a stored
        // position takes its id as its position.
        if (sortIndex <= 0) {
            sortIndex = agencyId;
        }

        if (footerFragment != null || updateService != null) {
            Date date = new Date();
            SimpleDateFormat dateFormatDaily = new SimpleDateFormat("yyyy-MM-dd");
            String filterDaily = dateFormatDaily.format(date);

            // Totals from an earlier day or month are zeroed only in memory, so the footer and
            // service never show stale totals; the stored dates are left alone, so the next
            // updateAmount also restarts those totals.
            if (! filterDaily.contentEquals(diffDailyDate)) {
                diffDailyAmount = "0.0";
            }

            SimpleDateFormat dateFormatMonthly = new SimpleDateFormat("yyyy-MM");
            String filterMonthly = dateFormatMonthly.format(date);

            if (! filterMonthly.contentEquals(diffMonthlyDate)) {
                diffMonthlyAmount = "0.0";
            }

            // MainFooterFragment.setResults is static; the footerFragment field only decides
            // whether it gets called.
            if (footerFragment != null) {
                MainFooterFragment.setResults(currentAmount, diffNewAmount, diffDailyAmount, diffMonthlyAmount);
            }

            if (updateService != null) {
                updateService.reportProgress(context, currentAmount, diffNewAmount, diffDailyAmount, diffMonthlyAmount);
            }
        }
    }

    /**
     * With stateOnly false, the daily total goes to the database and all amounts are written.
     * The update state is written in both cases. apply() writes asynchronously.
     */
    public final void save(boolean stateOnly) {
        // Nothing is written, not even the database row, when the prefix is empty or the
        // preferences are not loaded.
        String keyPrefix = StockAgency.getPackageSuffix(agencyId);
        if (keyPrefix.isEmpty() || PreferencesHelper.prefs == null) return;

        SharedPreferences.Editor editor = PreferencesHelper.prefs.edit();

        if (!stateOnly) {
            double stat = CurrencyFormatter.toDollars(diffDailyAmount);
            DatabaseHolder.getDatabase().saveDailyAmount(agencyId, stat, diffDailyDate);

            editor.putString(keyPrefix + "mCurrentAmount", currentAmount);
            editor.putString(keyPrefix + "mDiffNewAmount", diffNewAmount);
            editor.putString(keyPrefix + "mDiffDailyAmount", diffDailyAmount);
            editor.putString(keyPrefix + "mDiffDailyDate", diffDailyDate);
            editor.putString(keyPrefix + "mDiffMonthlyAmount", diffMonthlyAmount);
            editor.putString(keyPrefix + "mDiffMonthlyDate", diffMonthlyDate);
            editor.putInt(keyPrefix + "mSortIndex", sortIndex);
        }

        int state = 0;

        // updateState values 1, 2 and 3 are stored as 0, 1 and 2; any other value stores 0, which
        // loadState reads back as 1.
        switch (updateState) {
            case 1:
                state = 0;
                break;
            case 2:
                state = 1;
                break;
            case 3:
                state = 2;
        }

        editor.putInt(keyPrefix + "mLastUpdateState", state);

        editor.apply();
    }

    /**
     * cancel(true) lets the running task's thread be interrupted; the reference is dropped either
     * way, so the next startUpdate starts from null.
     */
    public void cancelUpdate() {
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        updateTask = null;
    }

    /**
     * Picks the badge by MainActivityBase.badgeMode: 1 shows the last change, 2 today's total and
     * 3 this month's total. The mode must not be 0, because SortIndex.toZeroBased throws a
     * NullPointerException for it.
     */
    public void refreshDiffView() {
        if (diffView == null || activity == null) return;

        String text = "";
        SimpleDateFormat dateFormat = null;

        switch (SortIndex.toZeroBased(MainActivityBase.badgeMode)) {
            case 0:
                text = diffNewAmount;
                break;
            // A daily or monthly total from an earlier period shows as empty text rather than as
            // the stale value.
            case 1:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                if (dateFormat.format(new Date()).contentEquals(diffDailyDate)) {
                    text = diffDailyAmount;
                }
                else {
                    text = "";
                }
                break;
            case 2:
                dateFormat = new SimpleDateFormat("yyyy-MM");
                if (dateFormat.format(new Date()).contentEquals(diffMonthlyDate)) {
                    text = diffMonthlyAmount;
                }
                else {
                    text = "";
                }
                break;
        }

        double dbl = CurrencyFormatter.parseAmount(text);

        // A zero amount hides the badge with GONE, so it takes no space in the row.
        if (dbl != 0.0) {
            diffView.setText(text);
            diffView.setVisibility(View.VISIBLE);

            // The badge background must be a GradientDrawable or this cast throws; its fill colour
            // follows the badge mode.
            GradientDrawable drawable = (GradientDrawable)diffView.getBackground();
            if (drawable != null) {
                switch (SortIndex.toZeroBased(MainActivityBase.badgeMode)) {
                    case 0:
                        drawable.setColor(0xfff27743); // orange
                        break;
                    case 1:
                        drawable.setColor(0xff389ba8); // teal
                        break;
                    case 2:
                        drawable.setColor(0xffa544c6); // purple
                        break;
                }

                // A negative amount turns the badge black over the mode colour, so this check must
                // come after the switch.
                if (dbl < 0.0) {
                    drawable.setColor(Color.BLACK);
                }
            }
        }
        else {
            diffView.setVisibility(View.GONE);
        }
    }

}
