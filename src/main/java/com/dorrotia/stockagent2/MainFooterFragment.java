package com.dorrotia.stockagent2;

import app.core.CurrencyFormatter;

import app.accounts.SortIndex;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;

/**
 * This fragment shows the footer for MainActivity.
 */
public class MainFooterFragment extends Fragment
{
	/**
	 * Static views used by the static footer methods. They are valid only after onCreateView.
	 */
	public static ProgressBar progressBar;

	public static TextView badgeView;
	public static TextView footerText;
	public static TextView averageView;

	public MainActivityBase activity = null;

	/**
	 * Formatted amounts. An empty string means nothing has been added yet.
	 */
	public static String globalResult = "";
	public static String amountNew = "";
	public static String amountDaily = "";
	public static String amountMonthly = "";

	/**
	 * Display badge and set result strings.
	 */
	public static void updateFooter()
	{
		// Chooses the badge color and amount by badge mode. When the amount is empty, a formatted
		// 0.0 is shown instead.
		final GradientDrawable drawable = (GradientDrawable) badgeView.getBackground();
		String toDisplay;
		switch (SortIndex.toZeroBased(MainActivityBase.badgeMode))
		{
			case 0:
				drawable.setColor(0xFFF27743);
				toDisplay = amountNew;
				break;
			case 1:
				drawable.setColor(0xFF389BA8);
				toDisplay = amountDaily;
				break;
			case 2:
				drawable.setColor(0xFFA544C6);
				toDisplay = amountMonthly;
				break;
			default:
				toDisplay = "";
				break;
		}

		if (toDisplay.isEmpty())
		{
			toDisplay = CurrencyFormatter.formatText("0.0"); // dummy value for empty prefs
		}

		// Update the badge to display the result
		badgeView.setText(toDisplay);
		badgeView.setVisibility(View.VISIBLE);

		// Show average, too
		final Calendar now = Calendar.getInstance(); // Creates a new calendar instance
		// The day is at least 1, so the divisions below cannot divide by zero.
		final double day = now.get(Calendar.DATE); // Get the day of the current month (e.g. 1-30/31)
		final int monthMax = now.getActualMaximum(Calendar.DATE); // Get the max day of the current month (30/31)

		// Projects the month from the month-to-date amount. For example, 10.00 on day 5 of a
		// 30-day month gives 60.00 projected and 2.00 per day.
		final double monthlyEarn = CurrencyFormatter.toDollars(amountMonthly) * (monthMax / day);
		String text = "&nbsp;&nbsp;&#126; " + CurrencyFormatter.formatValue(monthlyEarn)
			+ "&nbsp;&nbsp;&nbsp;&Oslash; " + CurrencyFormatter.formatValue(CurrencyFormatter.toDollars(amountMonthly) / day) + "&nbsp;&nbsp;";
		averageView.setText(Html.fromHtml("<small><strong>" + text + "</strong></small>"));
	}

	/**
	 * Update results.
	 *
	 * @param newVal            The new formatted total string.
	 * @param diffNewAmount     The new formatted amount added to amountNew.
	 * @param diffDailyAmount   The new formatted amount added to amountDaily.
	 * @param diffMonthlyAmount The new formatted amount added to amountMonthly.
	 */
	public static void setResults(final String newVal, final String diffNewAmount, final String diffDailyAmount, final String diffMonthlyAmount)
	{
		// add badge number to global sum in footer text
		final String prevVal = footerText.getText().toString();
		// Adds to the text already in the footer. clearFooter must run before a fresh round, or
		// the totals count twice.
		globalResult = CurrencyFormatter.addAmounts(prevVal, newVal);
		footerText.setText(globalResult);

		amountNew = CurrencyFormatter.addAmounts(amountNew, diffNewAmount);
		amountDaily = CurrencyFormatter.addAmounts(amountDaily, diffDailyAmount);
		amountMonthly = CurrencyFormatter.addAmounts(amountMonthly, diffMonthlyAmount);
		updateFooter();
	}

	/**
	 * This method resets all results and hides the badge.
	 */
	public static void clearFooter()
	{
		// Resets the sums that setResults accumulates into and hides the badge.
		globalResult = ""; // restart amount
		footerText.setText("");
		amountNew = "";
		amountDaily = "";
		amountMonthly = "";
		badgeView.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_footer, container);
		progressBar = view.findViewById(R.id.footerProgressBar);
		progressBar.getProgressDrawable().setColorFilter(ThemedActivity.darkTheme ? Color.BLACK : Color.WHITE,
			PorterDuff.Mode.SRC_IN); // tint the progress bar
		progressBar.setVisibility(View.GONE);

		badgeView = view.findViewById(R.id.footerBadgeView);
		footerText = view.findViewById(R.id.footertext);
		averageView = view.findViewById(R.id.footerAverage);

		if (savedInstanceState != null)
		{
			footerText.setText(savedInstanceState.getString("globalResult", ""));

			final String newResult = savedInstanceState.getString("globalNewResult", "");
			// The badge is restored only when the saved amount's magnitude is at least 0.0045.
			if (newResult != null && !newResult.isEmpty() && Math.abs(CurrencyFormatter.parseAmount(newResult)) >= 0.0045)
			{
				badgeView.setText(newResult);
				badgeView.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save all appropriate fragment state.
		CharSequence text = footerText.getText();
		// These keys must match the ones read back in onCreateView.
		outState.putString("globalResult", text.toString());
		text = badgeView.getText();
		outState.putString("globalNewResult", text.toString());
	}
}
