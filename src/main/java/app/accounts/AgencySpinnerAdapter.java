/*
 * Shows agency keys with their logos in a spinner and highlights the row at
 * HTMLActivity.selectedAgencyPosition; the closed view and the drop-down share one bindView.
 */
package app.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotia.stockagent2.HTMLActivity;
import com.dorrotia.stockagent2.R;
import com.dorrotia.stockagent2.StockAgency;
import com.dorrotia.stockagent2.ThemedActivity;

import java.util.ArrayList;

public class AgencySpinnerAdapter extends ArrayAdapter<String> {

    public final Context context;
    public final ArrayList<String> items;
    public final int layoutId;

    /**
     * itemLayoutId goes to ArrayAdapter as the text view id, but bindView inflates layoutId and
     * sets the text itself.
     */
    public AgencySpinnerAdapter(Context context, int layoutId, int itemLayoutId, ArrayList<String> items) {
        super(context, layoutId, itemLayoutId, items);

        this.layoutId = layoutId;
        this.items = items;
        this.context = context;
    }

    public AgencySpinnerAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);

        this.layoutId = resource;
        this.items = items;
        this.context = context;
    }

    /**
     * The drop-down and the closed spinner both use bindView, so they share layoutId and the same
     * highlighting.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    public final View bindView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused as it is; no holder is kept, so the child views are looked up
        // on every call.
        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);
        }

        TextView nameView = row.findViewById(R.id.editspinner_agency_name);

        int rowBgColor = 0;
        // A negative selected position highlights nothing; otherwise the selected row gets the
        // orange background and black text, and the other rows alternate the theme colours.
        if (HTMLActivity.selectedAgencyPosition >= 0 && position == HTMLActivity.selectedAgencyPosition) {
            rowBgColor = Color.rgb(0xff, 0xbb, 0x33);
            row.setBackgroundColor(rowBgColor);
            nameView.setTextColor(Color.BLACK);
        } else {
            nameView.setTextColor(ThemedActivity.getTextColor());
            rowBgColor = position % 2 == 0 ? ThemedActivity.getBgColor() : ThemedActivity.getCardColor();
            row.setBackgroundColor(rowBgColor);
        }

        String item = items.get(position);
        String packageName = context.getApplicationContext().getPackageName();
        Resources resources = context.getResources();
        // The logo is the drawable named by the key's package suffix in lower case; getIdentifier
        // returns 0 when no drawable has that name.
        int drawableId = resources.getIdentifier(packageName + ":drawable/" + StockAgency.getPackageSuffixByKey(item).toLowerCase(), null, null);
        ImageView imageView = row.findViewById(R.id.editspinner_imageViewLogo);
        imageView.setImageResource(drawableId);
        nameView.setText(item);

        return row;
    }
}
