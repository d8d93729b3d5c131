/*
 * Stores each px500 script value as raw text until the balance is found, and sets balanceFound
 * once a value contains "Available earnings", the label parseResult later searches for.
 */
package com.dorrotia.stockagent2.agencies;

import android.webkit.ValueCallback;

class px500ScriptCallback implements ValueCallback {
    public final px500 owner;
    public px500ScriptCallback(px500 owner) {
        this.owner = owner;
    }
    @Override
    public void onReceiveValue(Object o) {
        String txt = (String) o;

        if (!owner.balanceFound) {
            owner.result = txt;
        }

        String separator1 = "Available earnings";

        if (txt.contains(separator1)) {
            owner.balanceFound = true;
        }

    }
}
