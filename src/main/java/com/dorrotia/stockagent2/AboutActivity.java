/*
 * Shows an About screen. It fills one text view with the version and Android release, and another
 * with a fixed notice plus the keys of every StockAgency whose category is 2 or 6. Two click
 * handlers open a mail composer or the store listing, and the home button closes the activity.
 */
package com.dorrotia.stockagent2;

import app.core.BuildInfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Objects;

public class AboutActivity extends ThemedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
        // requireNonNull throws if the theme supplies no action bar.
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
		TextView l = findViewById(R.id.about1);
		l.setText(Html.fromHtml("<strong>App Version</strong><br>" +
			"3.5.2   -   20220123-1436" + "<br><br>" +
			"<strong>Android</strong><br>" + BuildInfo.androidRelease));

		StringBuilder b = new StringBuilder();
		// n counts the keys appended so far, so the separator goes only between entries, for
		// example A and B give "A, B".
		int n = 0;
		for( StockAgency a : StockAgency.values() ) {
			final int cat = a.category;
			// This is the same category filter AccountsActivity uses to build its account list.
			if( cat == 2 || cat == 6 ) {
				if( n != 0 )
					b.append(", ");
				b.append(a.key);
				n += 1;
			}
		}

        // The joined keys are inserted into HTML, and Html.fromHtml renders the whole string.
        final String htmltext = 
                "<strong>These microstock agencies are currently supported:</strong><br>" + b + "<br>";

		l = findViewById(R.id.about2);
		l.setText(Html.fromHtml(
            "<strong>StockAgent NX offers automatic stock media agency sales tracking. Sales at a glance for media artists.</strong><br><br>" +
                "Use it at your own risk. We do not guarantee for the accuracy of the data displayed.<br>" +
                "All account details are stored only locally on this device. Login passwords are encrypted. The backup functionality allows to backup/restore to/from an external storage if available.<br><br>" +
			    "For completeness, availability and actuality of the contents we can take over no guarantee.<br><br>" +
			    htmltext + 
			    "<br><br>All products, brand and company names and logos used or mentioned in this app are the trademarks or registered trademarks of their respective owners." + 
                        "<br><br>Please use the contact link for suggestions, questions, problems and any idea you want to share!<br>"));
	}

    public void onClickEMailLink(View view)
    {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact from StockAgent NX App");
        mailIntent.setType("plain/text");
        // The body carries the version and Android release, with a trailing dot added in debug
        // builds.
        mailIntent.putExtra(Intent.EXTRA_TEXT, 
            "(Please write in english or german.)\n\n\n\n" +
            "\nStockAgent NX" + 
            "\nv. 3.5.2   -   20220123-1436" + (BuildInfo.debugEnabled ? "." : "") +
            "\nAndroid " + BuildInfo.androidRelease 
            );
        startActivity(mailIntent);
    }

    public void onClickGooglePlayPremium(View view)
    {
                // If no installed app handles the market scheme, startActivity throws
                // ActivityNotFoundException.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                    .parse("market://details?id=com.dorrotia.stockagent2"));
                startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow finishes this activity instead of navigating to a parent.
        if( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

}
