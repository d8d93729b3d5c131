/*
 * The first call to checkCharging() registers one process-wide receiver for battery broadcasts on
 * the application context and seeds the static state. Each call then reads the current plugged
 * state from the sticky battery intent. On each broadcast, a receiver compares the plugged state
 * with the static isCharging, and only on a change sends the widget a broadcast with the new
 * value.
 */
package com.dorrotia.stockagent2.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dorrotia.stockagent2.StockAgentAppWidget;

import java.util.Objects;

/**
 * Tracks whether the device is charging and notifies the app widget when that changes.
 */
public class ChargingReceiver extends BroadcastReceiver
{
	public ChargingListener listener = null;
    /**
     * Shared by every instance. When two registered receivers get the same broadcast, the first
     * updates it and the second sees no change, so the widget gets one broadcast per change.
     */
    public static boolean isCharging;
    /**
     * Set once per process so the application-wide receiver is registered only once.
     */
    public static boolean registered;

	public interface ChargingListener
	{
	}

    public static boolean checkCharging(Context context)
    {
        if(!registered)
        {
            // Set before the recursive call so that call skips this block and only reads the
            // current state.
            registered = true;
            isCharging = checkCharging(context);

            context
                    .getApplicationContext()
                    .registerReceiver(
                            new ChargingReceiver(),
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to later ones.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = Objects.requireNonNull(intent).getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // AC, USB and wireless power count as charging; an unplugged state or a missing extra (-1)
        // gives false.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    public ChargingReceiver()
    {
       super();
    }

	public ChargingReceiver(ChargingListener listener)
	{
		super();
		this.listener = listener;
	}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean charging = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        if (charging != isCharging)
        {
            isCharging = charging;

            if (listener != null)
            {
                Objects.requireNonNull(listener);
            }

            // The widget gets the action together with the new state in the
            // CHARGING_KEY_IS_CHARGING extra.
            Intent myIntent = new Intent(context, StockAgentAppWidget.class);
            myIntent.setAction("STOCKAGENTNX_WIDGET_CHARGING_CHANGED");
            myIntent.putExtra("CHARGING_KEY_IS_CHARGING", isCharging);
            context.sendBroadcast(myIntent);
        }
    }

}
