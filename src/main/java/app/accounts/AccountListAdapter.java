/*
 * Fills the account list rows with the agency logo, name, an inactive or locked marker and an
 * update-state light; each row is inflated once and then reused through the view holder stored in
 * its tag. Every call to notifyDataSetChanged first sorts the items with AccountComparator, so
 * inactive accounts come first in the list.
 */
package app.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.BuildInfo;

import com.dorrotia.stockagent2.R;
import com.dorrotia.stockagent2.StockAgency;
import com.dorrotia.stockagent2.ThemedActivity;
import com.dorrotia.stockagent2.subs.SubscriptionManager;

import java.util.ArrayList;
import java.util.Comparator;

public class AccountListAdapter extends ArrayAdapter<Account> {

    /**
     * Caches the row's child views so recycled rows skip findViewById; it is attached with setTag
     * when the row is inflated.
     */
    public static class AccountViewHolder {
        public ImageView logoView;
        public TextView nameView;
        public ImageView updateStateView;
        public ImageView stateView;
    }

    public final Context context;
    public final int itemLayoutId;
    public final Comparator<Account> comparator;

    /**
     * The row layout is fixed to accountlistitem, and context must be an Activity because getView
     * casts it to inflate rows.
     */
    public AccountListAdapter(Context context, ArrayList<Account> items) { 
        super(context, R.layout.accountlistitem, items);

        this.itemLayoutId = R.layout.accountlistitem;
        this.context = context;
        this.comparator = new AccountComparator(this);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(itemLayoutId, parent, false);

            AccountViewHolder holder = new AccountViewHolder();
            holder.logoView = row.findViewById(R.id.imageViewLogoAccountList);
            holder.nameView = row.findViewById(R.id.textViewAgencyNameAccount);
            holder.stateView = row.findViewById(R.id.imageViewState);
            holder.updateStateView = row.findViewById(R.id.imageViewAgencyUpdateState2);
            row.setTag(holder);
        }

        // Even positions take the background colour and odd ones the card colour; a highlighted
        // account overwrites this further down, so the order of these calls matters.
        int rowBgColor = position % 2 == 0 ? ThemedActivity.getBgColor() : ThemedActivity.getCardColor();
        row.setBackgroundColor(rowBgColor);

        Account item = getItem(position);
        AccountViewHolder holder = (AccountViewHolder)row.getTag();

        String packageName = context.getApplicationContext().getPackageName();
        Resources resources = context.getResources();
        // The logo resource is looked up by name as the agency's package suffix in lower case;
        // getIdentifier returns 0 when no drawable has that name.
        int drawableId = resources.getIdentifier(packageName + ":drawable/" + StockAgency.getPackageSuffix(item.agencyId).toLowerCase(), null, null);

        holder.logoView.setImageResource(drawableId);
        holder.nameView.setText(item.getName());
        holder.nameView.setTextColor(ThemedActivity.getTextColor());

        if (item.highlighted) {
            row.setBackgroundColor(Color.rgb(0xff, 0xbb, 0x33));
            holder.nameView.setTextColor(Color.BLACK);
        }

        // Category 6 agencies show a lock while no subscription is purchased, and their update
        // light is cleared.
        if (StockAgency.getCategory(item.agencyId) == 6 && ! SubscriptionManager.purchased) {
            Drawable drawableO = context.getResources().getDrawable(ThemedActivity.darkTheme ? R.drawable.ic_action_secure_dark : R.drawable.ic_action_secure);
            holder.stateView.setImageDrawable(drawableO);
            holder.updateStateView.setImageDrawable(null);
        }
        else {
            // Each branch sets both icons, so a recycled row never keeps the icons of the account
            // it showed before.
            if (item.inactive) {
                Drawable drawableO = context.getResources().getDrawable(R.drawable.ic_action_not_visible);
                holder.stateView.setImageDrawable(drawableO);
            }
            else {
                holder.stateView.setImageDrawable(null);
            }

            // Debug builds show no light for state 1, red for state 3 and green for any other
            // state; release builds show only an orange light, for state 2.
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

            // INVISIBLE rather than GONE keeps the light's space while loading, so the row layout
            // does not shift.
            holder.updateStateView.setVisibility(item.loading ? View.INVISIBLE : View.VISIBLE);
        }

        return row;
    }

    /**
     * ArrayAdapter.sort calls notifyDataSetChanged itself while notify-on-change is on, which
     * would re-enter this override, so sorting runs with it off and a single notification follows.
     */
    @Override
    public void notifyDataSetChanged() {
        setNotifyOnChange(false);
        sort(comparator);
        setNotifyOnChange(true);

        super.notifyDataSetChanged();
    }
}
