/*
 * Receives the result of a script evaluated in the owner's WebView and copies it into
 * owner.result, undoing the escapes of the returned JSON string, until a pending amount has been
 * seen; owner.amountFound then freezes owner.result.
 */
package com.dorrotia.stockagent2.agencies;

import android.webkit.ValueCallback;

class ColourboxScriptCallback implements ValueCallback {
    public final Colourbox owner;

    public ColourboxScriptCallback(Colourbox owner) {
        this.owner = owner;
    }

    @Override
    public void onReceiveValue(Object value) {
        String resultToParse = (String) value;

        // Once the amount is found, result is left as it is, so later polls can't overwrite it.
        if (!owner.amountFound) {
            resultToParse = resultToParse.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
            this.owner.result = resultToParse;
        }
        // A euro sign is required right after the marker. Any other format keeps polling until the
        // 30-try cap.
        if (this.owner.result.contains("pendingAmount\">€")) {
            this.owner.amountFound = true;
        }

    }

}
