package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.core.PreferencesHelper;

import org.junit.Test;

public class MainScreenTest extends AppTestCase {

    @Test
    public void startShowsStoredAmountInRowAndFooter() {
        addAgency("Shotshop", "me", "secret", true);
        PreferencesHelper.prefs.edit().putString("ShotshopmCurrentAmount", "$12.34").commit();

        MainActivity main = startApp();

        assertEquals(1, MainActivityBase.agencyListView.getCount());
        View row = MainActivityBase.agencyListView.getAdapter().getView(0, null, MainActivityBase.agencyListView);
        assertEquals("Shotshop", ((TextView) row.findViewById(R.id.textViewAgencyName)).getText().toString());
        assertEquals("$12.34", ((TextView) row.findViewById(R.id.textViewAgencyResult)).getText().toString());
        assertEquals("$12.34", MainFooterFragment.footerText.getText().toString());
        assertTrue(main.getTitle().toString().contains("3.5.2"));
    }
}
