/*
 * Reports connectivity to the app widget. The first call to checkNetwork() registers one
 * process-wide receiver for CONNECTIVITY_ACTION on the application context. Each call reads the
 * active network and refreshes the static isWifi. onReceive() calls checkNetwork() again and sends
 * the connected and Wi-Fi flags to the widget for every broadcast that has an action and extras,
 * whether or not anything changed.
 */
package com.dorrotia.stockagent2.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dorrotia.stockagent2.StockAgentAppWidget;

import java.util.Objects;

public class NetworkReceiver extends BroadcastReceiver
{
	public NetworkReceiver.NetworkListener listener = null;
    /**
     * Guards the one-time registration of the application-wide receiver.
     */
    public static boolean registered;
    /**
     * Updated by every checkNetwork() call and read when the widget broadcast is built.
     */
    public static boolean isWifi;


	public interface NetworkListener
	{
	}

    public static boolean checkNetwork(Context context)
    {
        if(!registered)
        {
            registered = true;

            context
                    .getApplicationContext()
                    .registerReceiver(
                            new NetworkReceiver(),
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = Objects.requireNonNull(connMgr).getActiveNetworkInfo();
        // A network that is still connecting counts as connected; with no active network, both
        // results are false.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        return isConnected;
    }

	public NetworkReceiver()
	{
		super();
	}

	public NetworkReceiver(NetworkReceiver.NetworkListener listener)
	{
		super();
		this.listener = listener;
	}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if(action == null)
            return;

        final Bundle extras = intent.getExtras();

        if(extras == null)
            return;

        // Registration has already happened by now, so this call only refreshes both flags before
        // they are sent.
        boolean isConnected = checkNetwork(context);

        {
            if (listener != null)
            {
                Objects.requireNonNull(listener);
            }

            Intent myIntent = new Intent(context, StockAgentAppWidget.class);
            myIntent.setAction("STOCKAGENTNX_WIDGET_CONNECTION_CHANGED");
            myIntent.putExtra("NETWORK_KEY_IS_CONNECTED", isConnected);
            myIntent.putExtra("NETWORK_KEY_IS_WIFI", isWifi);
            context.sendBroadcast(myIntent);
        }
    }

}
