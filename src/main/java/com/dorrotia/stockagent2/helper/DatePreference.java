/*
 * A dialog preference that edits a day. onSetInitialValue loads the stored or default text into
 * calendar; onCreateDialogView and onBindDialogView build the DatePicker and show that day;
 * onDialogClosed writes the picked day back as text. calendar is the state these steps share, and
 * it keeps the last picked day even when the change listener rejects the save.
 */
package com.dorrotia.stockagent2.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.dorrotia.stockagent2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Holds a day, edited in a DatePicker dialog and stored as a "yyyy-MM-dd" String. The summary is
 * set by SettingsActivity's summaryUpdater.
 */
public class DatePreference extends DialogPreference
{
    /**
     * Recreated for each dialog and null until the first one is shown.
     */
    public DatePicker picker = null;
    public final Calendar calendar;
    /**
     * Locale.US keeps the digits and pattern fixed whatever the device language, so stored values
     * stay parseable.
     */
    public final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public DatePreference(Context initialContext)
    {
        this(initialContext, null);
    }

    public DatePreference(Context initialContext, AttributeSet attrs)
    {
        this(initialContext, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public DatePreference(Context initialContext, AttributeSet attrs, int setDefStyle)
    {
        super(initialContext, attrs, setDefStyle);

        setPositiveButtonText(R.string.set);
        setNegativeButtonText(R.string.cancel);
        // Starts at today until a stored day is read.
        calendar = new GregorianCalendar();
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Runs after onCreateDialogView has created picker; Calendar and DatePicker both count
        // months from 0, so no shift is needed.
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public View onCreateDialogView() {
        picker = new DatePicker(getContext());
        return(picker);
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            // Only the date fields change; the time of day the calendar already held stays.
            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());

            // For example month index 0 and day 3 format as -01-03 after the year.
            String value = format.format(calendar.getTime());
            // The change listener sets the summary; the day is persisted only if it accepts.
            if (callChangeListener(value))
            {
                persistString(value);
                notifyChanged();
            }
        }
    }


    @Override
    public Object onGetDefaultValue(TypedArray araw, int index)
    {
        // The default comes from the XML attribute as text, in the same format as stored values.
        return(araw.getString(index));
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Passing the default to getPersistedString makes it apply too when nothing has been
        // stored yet.
        String value = restoreValue ? getPersistedString((String) defaultValue) : (String) defaultValue;
        // Nothing stored (or an unreadable day) leaves the calendar at today.
        if (value != null && !value.isEmpty())
        {
            try {
                calendar.setTime(format.parse(value));
            } catch (ParseException ignored) {}
        }
    }
}
