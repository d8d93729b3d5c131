/*
 * Fills the main agency rows with the logo, name, balance or a progress bar, the change badge, a
 * details icon and an update-state light. On each bind it hands the row's progress bar, balance
 * text and badge to the Account, so Account.updateAmount and refreshDiffView write straight into
 * the row last bound to that account. notifyDataSetChanged sorts the items by sortIndex before
 * redrawing.
 */
package app.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.BuildInfo;
import app.core.CurrencyFormatter;

import com.dorrotia.stockagent2.R;
import com.dorrotia.stockagent2.StockAgency;
import com.dorrotia.stockagent2.ThemedActivity;

import java.util.ArrayList;
import java.util.Comparator;

public class AgencyListAdapter extends ArrayAdapter<Account> {

    /**
     * Caches the row's child views; it is stored in the row's tag when the row is first inflated.
     */
    public static class AgencyViewHolder {
        public ImageView logoView;
        public TextView nameView;
        public ProgressBar progressBar;
        public TextView resultView;
        public TextView badgeView;
        public ImageView updateStateView;
        public ImageView detailsView;
    }

    public final Context context;
    public final int layoutId;

    public final Comparator<Account> comparator;

    /**
     * layoutId is the layout inflated for each row, and context must be an Activity because
     * getView casts it.
     */
    public AgencyListAdapter(Context context, int layoutId, ArrayList<Account> items) { 
        super(context, layoutId, items);

        this.layoutId = layoutId;
        this.context = context;

        // Orders by ascending sortIndex only; equal indexes, or a null on either side, compare as
        // equal.
        this.comparator = new Comparator<Account>() {
            @Override public int compare(Account o1, Account o2) {
                return (o1 == null || o2 == null) ? 0 : Integer.compare(o1.sortIndex, o2.sortIndex);
            }
        };
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);

            AgencyViewHolder holder = new AgencyViewHolder();
            holder.logoView = row.findViewById(R.id.imageViewLogo);
            holder.nameView = row.findViewById(R.id.textViewAgencyName);
            holder.progressBar = row.findViewById(R.id.progressBarAgency);
            holder.resultView = row.findViewById(R.id.textViewAgencyResult);
            holder.updateStateView = row.findViewById(R.id.imageViewAgencyUpdateState);
            holder.badgeView = row.findViewById(R.id.badgeView);
            holder.detailsView = row.findViewById(R.id.imageViewAgencyDetails);
            row.setTag(holder);
        }

        // The alternating background is set on every bind because rows are recycled across
        // positions.
        int rowBgColor = position % 2 == 0 ? ThemedActivity.getBgColor() : ThemedActivity.getCardColor();
        row.setBackgroundColor(rowBgColor);

        Account item = getItem(position);
        AgencyViewHolder holder = (AgencyViewHolder)row.getTag();

        String packageName = context.getApplicationContext().getPackageName();
        Resources resources = context.getResources();
        int drawableId = resources.getIdentifier(packageName + ":drawable/" + StockAgency.getPackageSuffix(item.agencyId).toLowerCase(), null, null);

        holder.logoView.setImageResource(drawableId);
        holder.nameView.setText(item.getName());
        holder.nameView.setTypeface(null, Typeface.NORMAL);
        holder.nameView.setTextColor(ThemedActivity.getTextColor());
        holder.resultView.setTextColor(ThemedActivity.getTextColor());

        // These fields are reassigned on every bind; because rows are recycled, the views belong
        // to whichever account was bound to them most recently.
        item.progressBar = holder.progressBar;
        item.resultView = holder.resultView;
        item.diffView = holder.badgeView;

        // While loading, the balance text is cleared and the badge hidden in favour of the
        // progress bar; otherwise the formatted balance is shown and refreshDiffView decides the
        // badge's text, colour and visibility.
        if (item.loading) {
            item.resultView.setText("");
            item.progressBar.setVisibility(View.VISIBLE);
            item.diffView.setVisibility(View.GONE);
        }
        else {
            item.resultView.setText(CurrencyFormatter.formatText(item.currentAmount));
            item.progressBar.setVisibility(View.GONE);
            item.refreshDiffView();
        }

        // The details icon stays INVISIBLE, keeping its space, while loading or when the agency
        // has no website.
        holder.detailsView.setVisibility(item.loading || StockAgency.getWebsite(item.agencyId).isEmpty() ? View.INVISIBLE : View.VISIBLE);

        // Same light rules as the account list: debug builds show red for state 3 and green for
        // any state but 1, release builds show orange only for state 2.
        if (BuildInfo.debugEnabled) {
            if (item.updateState == 1) {
                holder.updateStateView.setImageResource(0);
            }
            else {
                drawableId = context.getResources().getIdentifier(packageName + (item.updateState == 3 ? ":drawable/redlight" : ":drawable/greenlight"), null, null);
                holder.updateStateView.setImageResource(drawableId);
            }
        }
        else {
            if (item.updateState == 2) {
                drawableId = context.getResources().getIdentifier(packageName + ":drawable/orangelight", null, null);
                holder.updateStateView.setImageResource(drawableId);
            }
            else {
                holder.updateStateView.setImageResource(0);
            }
        }

        holder.updateStateView.setVisibility(item.loading ? View.INVISIBLE : View.VISIBLE);

        return row;
    }

    /**
     * Sorting with notify-on-change off keeps ArrayAdapter.sort from calling this override again;
     * the single super call then redraws the list.
     */
    @Override
    public void notifyDataSetChanged() {
        setNotifyOnChange(false);
        sort(comparator);
        setNotifyOnChange(true);

        super.notifyDataSetChanged();
    }
}
