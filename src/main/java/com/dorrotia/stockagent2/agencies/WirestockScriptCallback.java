/*
 * Receives each Wirestock script value: until the balance is found it unescapes the value into the
 * shared result, then keeps the text between balanceSelector and balanceInfoSelector if it holds
 * balanceSeparator, setting balanceFound.
 */
package com.dorrotia.stockagent2.agencies;

import android.webkit.ValueCallback;

class WirestockScriptCallback implements ValueCallback {
    public final Wirestock owner;
    public WirestockScriptCallback(Wirestock owner) {
        this.owner = owner;
    }
    @Override
    public void onReceiveValue(Object o) {
        String txt = (String) o;

        if (!owner.balanceFound) {
            owner.result = txt;
            owner.result = owner.result.replace("\\u003C","<")
                    .replace("\\u003E",">")
                    .replace("\\\"","\"");
        }



        // Once found, result is that fragment, which no longer contains balanceSelector, so later
        // calls return here and leave it unchanged.
        String separator1 = owner.balanceSelector;
        int pos = owner.result.indexOf(separator1);
        if (pos<0) return;
        pos+= separator1.length();
        String separator2 = owner.balanceInfoSelector;
        int posEnd = owner.result.indexOf(separator2,pos);
        if (posEnd<0) return;
        String val = owner.result.substring(pos,posEnd);

        if (val.contains(owner.balanceSeparator)) {
            owner.result  = val;
            owner.balanceFound = true;
        }

    }
}
