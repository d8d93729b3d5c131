/*
 * Preference that lets the user pick a time of day in a dialog and stores it as a long in
 * milliseconds. The calendar holds a full instant, but the dialog edits only its hour and minute,
 * so the stored date part stays as it was. onCreateDialogView() builds a 24-hour TimePicker and
 * onBindDialogView() fills it from the calendar. onDialogClosed() writes the picked time back,
 * updates the summary, and persists the value if the change listener agrees.
 */
package com.dorrotia.stockagent2.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.dorrotia.stockagent2.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference
{
    public TimePicker picker = null;
    public final Calendar calendar;

    public TimePreference(Context initialContext)
    {
        this(initialContext, null);
    }

    public TimePreference(Context initialContext, AttributeSet attrs)
    {
        this(initialContext, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context initialContext, AttributeSet attrs, int setDefStyle)
    {
        super(initialContext, attrs, setDefStyle);

        setPositiveButtonText(R.string.set);
        setNegativeButtonText(R.string.cancel);
        calendar = new GregorianCalendar();
    }

    @Override
    public CharSequence getSummary()
    {
        // Guards any call made before the constructor assigns calendar.
        if (calendar == null)
            return null;

        // Shown in the device's own 12- or 24-hour format, while the picker always uses 24-hour
        // view.
        java.text.DateFormat df = DateFormat.getTimeFormat(getContext());
        return df.format(new Date(calendar.getTimeInMillis()));
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    public View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return(picker);
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            // The calendar and summary change before the listener is asked, so a refusal only
            // skips saving and notifying.
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());

            setSummary(getSummary());
            if (callChangeListener(calendar.getTimeInMillis()))
            {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }


    @Override
    public Object onGetDefaultValue(TypedArray araw, int index)
    {
        // The XML default is read as text and later parsed as milliseconds in onSetInitialValue().
        return(araw.getString(index));
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        if (restoreValue)
        {
            // With a default, the persisted value is read as a string that falls back to that
            // default. Text that isn't a whole number makes Long.parseLong throw.
            calendar.setTimeInMillis((defaultValue==null) ?
                    getPersistedLong(System.currentTimeMillis()) : Long.parseLong(getPersistedString((String) defaultValue)));
        }
        else
        {
            // A default such as "0" sets the epoch instant, and the hour then shown depends on the
            // time zone.
            calendar.setTimeInMillis((defaultValue==null) ?
                    System.currentTimeMillis() : Long.parseLong((String) defaultValue));
        }

        setSummary(getSummary());
    }
}
