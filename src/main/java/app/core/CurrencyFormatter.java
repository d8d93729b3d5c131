package app.core;

public class CurrencyFormatter {

    // 2 = Dollar, 3 = Euro, 4 = Pfund
    public static int currencyMode = 2;

    /**
     * Loaded during class initialization; the euro loader keeps its default on any exception,
     * while the yen and pound loaders keep theirs only on a malformed number.
     */
    public static double euroRate = loadEuroRate();
    public static double yenRate = loadYenRate();
    public static double poundRate = loadPoundRate();

    /**
     * Konvertiert Betrag in $-Betrag
     */
    public static double toDollars(String amount) {

        // Null input throws here, since cleanAmount calls indexOf on it.
        String cleaned = cleanAmount(amount);
        if (cleaned.isEmpty()) {
            return 0d;
        }

        double dollarAmount = 0d;
        try {
            dollarAmount = Double.parseDouble(cleaned);
            // parseDouble accepts the text "NaN", which is treated as zero here.
            if (Double.isNaN(dollarAmount)) {
                return 0d;
            }

            // Umrechnen in $
            if (detectCurrency(amount) == 3) {
                // Euro to dollars: "12,50 €" is cleaned to "12.50", detected as 3, and gives 12.5
                // * 1.14 = 14.25 with the default rate.
                dollarAmount = dollarAmount * euroRate;
            }
            else if (detectCurrency(amount) == 4) {
                dollarAmount = dollarAmount * poundRate;
            }
            return dollarAmount;

        } catch (NumberFormatException e) {
            // A leftover string that is not a number, such as one still holding an unknown
            // currency code, yields 0.
            e.printStackTrace();
            return 0d;
        }
    }

    public static String addAmounts(String firstAmount, String secondAmount) {
        // Both amounts are brought to dollars before adding, so mixed units work: "€10" plus "$5"
        // is 11.4 + 5 = 16.4, shown in euro mode as 16.4 / 1.14, which is "14.39 €".
        double result = toDollars(firstAmount);
        result += toDollars(secondAmount);
        return formatValue(result);
    }

    public static String formatDollars(String amount) {
        double dollarAmount = 0d;
        dollarAmount = toDollars(amount);

        // String.format uses the default locale, so the decimal mark may be a comma.
        String result = String.format("$%.2f", dollarAmount);

        return result;
    }

    public static String formatEuro(String amount) {
        double euroAmount = 0d;

        String cleaned = cleanAmount(amount);
        if (!cleaned.isEmpty()) {
            try {
                euroAmount = Double.parseDouble(cleaned);
                if (Double.isNaN(euroAmount)) {
                    euroAmount = 0d;
                }

                // Umrechnen in Euro
                if (detectCurrency(amount) == 2) {
                    // Dollars divided by euroRate give euros; with the default rate, "$11.40"
                    // becomes "10.00€".
                    euroAmount = euroAmount / euroRate;
                }
                else if (detectCurrency(amount) == 4) {
                    euroAmount = euroAmount * poundRate;
                    // Pounds go through dollars: "£10" is 10 * 1.2895 = 12.895 dollars, then /
                    // 1.14 gives "11.31€".
                    euroAmount = euroAmount / euroRate;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                euroAmount = 0d;
            }
        }

        String result = String.format("%.2f\u20ac", euroAmount);
        return result;
    }

    public static String formatPound(String amount) {

        double poundAmount = 0d;

        String cleaned = cleanAmount(amount);
        if (!cleaned.isEmpty()) {
            try {
                poundAmount = Double.parseDouble(cleaned);
                if (Double.isNaN(poundAmount)) {
                    poundAmount = 0d;
                }

                // Umrechnen in Pfund
                if (detectCurrency(amount) == 3) {
                    poundAmount = poundAmount * euroRate;
                    // Euros go through dollars: "€10" is 11.4 dollars, then / 1.2895 gives
                    // "£8.84".
                    poundAmount = poundAmount / poundRate;
                }
                else if (detectCurrency(amount) == 2) {
                    poundAmount = poundAmount / poundRate;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                poundAmount = 0d;
            }
        }

        String result = String.format("\u00a3%.2f", poundAmount);
        return result;
    }

    public static String formatText(String amount) {
        if (amount == null || amount.isEmpty()) {
            return "";
        }

        String result = "";

        double dollarAmount = 0d;
        dollarAmount = toDollars(amount);

        // Any mode other than 3 or 4 shows dollars.
        if (currencyMode == 3) {
            dollarAmount = dollarAmount / euroRate;
            result = String.format("%.2f \u20ac", dollarAmount);
        }
        else if (currencyMode == 4) {
            dollarAmount = dollarAmount / poundRate;
            result = String.format("\u00a3%.2f", dollarAmount);
        }
        else {
            result = String.format("$%.2f", dollarAmount);
        }

        return result;
    }

    /**
     * amount is taken to be in dollars and is shown in the unit chosen by currencyMode.
     */
    public static String formatValue(double amount) {

        String result = "";

        if (currencyMode == 3) {
            amount = amount / euroRate;
            result = String.format("%.2f \u20ac", amount);
        }
        else if (currencyMode == 4) {
            amount = amount / poundRate;
            result = String.format("\u00a3%.2f", amount);
        }
        else {
            result = String.format("$%.2f", amount);
        }

        return result;
    }

    public static double parseAmount(String amount) {

        amount = cleanAmount(amount);
        if (amount.isEmpty()) {
            return 0d;
        }

        double value = 0d;
        try {
            value = Double.parseDouble(amount);
            if (Double.isNaN(value)) {
                return 0d;
            }
            return value;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0d;
        }
    }

    /**
     * amount must not be null. Commas followed later by a dot are taken as thousands separators
     * and removed: "1,234,567.89" becomes "1234567.89". Otherwise commas are decimal marks: "12,50"
     * becomes "12.50".
     */
    public static String cleanAmount(String amount) {

        int commaPos = amount.indexOf(",");
        if (commaPos >= 0) {
            // Only a dot somewhere after the first comma triggers the thousands handling.
            int dotPos = amount.indexOf(".", commaPos+1);
            if (dotPos >= 0) {
                // Ansonsten befinden wir uns im neuen Format und das Komma steht für die Tausend-Stelle
                // Im alten Format steht dort der Punkt und das Komma für die Dezimalstelle!
                amount = amount.substring(0, dotPos).replace(",", "") + amount.substring(dotPos);
            }
        }

        amount = amount.replace("&euro;", "");
        amount = amount.replace("EUR", "");
        amount = amount.replace("Eur", "");
        // Matches the six-character text backslash-u20ac, not the euro sign itself.
        amount = amount.replace("\\u20ac", "");
        amount = amount.replace("\\u20AC", "");
        amount = amount.replace("USD", "");
        // US$ and $US are removed before the bare $ so their letters are not left behind.
        amount = amount.replace("$US", "");
        amount = amount.replace("US$", "");
        amount = amount.replace("UKP", "");
        amount = amount.replace("GBP", "");
        amount = amount.replace("&pound;", "");
        amount = amount.replace("€", "");
        amount = amount.replace("$", "");
        amount = amount.replace("£", "");
        amount = amount.replace(" ", "");
        amount = amount.replace("&nbsp;", "");
        amount = amount.replace("\t", "");
        // Removes a literal backslash-n sequence; the next line removes real newlines.
        amount = amount.replace("\\n", "");
        amount = amount.replace("\n", "");
        // Runs after the thousands step, so any comma still left is a decimal mark.
        amount = amount.replace(',', '.');
        return amount;
    }

    public static double loadYenRate()  {
        String rate = "0.0088";
        double result = 0.0088;

        try {
            String key = "currency_conversion_rate_yen";
            String def = "0.0088";
            // An empty stored value keeps the built-in default, as does a value that does not
            // parse.
            rate = PreferencesHelper.getPrefs().getString(key,def);
            if (!rate.isEmpty()) {
                result = Double.valueOf(rate);
            }
        }
        catch (NumberFormatException e) {
            // Standardwert beibehalten
        }
        // Updates the shared field so later conversions use the reloaded rate.
        yenRate = result;
        return result;
    }

    public static double loadPoundRate()  {
        String rate = "1.2895";
        double result = 1.2895;

        try {
            String key = "currency_conversion_rate_ukp";
            String def = "1.2895";
            rate = PreferencesHelper.getPrefs().getString(key,def);
            if (!rate.isEmpty()) {
                result = Double.valueOf(rate);
            }
        }
        catch (NumberFormatException e) {
            // Standardwert beibehalten
        }
        poundRate = result;
        return result;
    }

    public static double loadEuroRate()  {
        String rate = "1.14";
        double result = 1.14;
        try {
            String key = "currency_conversion_rate";
            String def = "1.14";
            rate = PreferencesHelper.getPrefs().getString(key,def);
            if (!rate.isEmpty()) {
                result = Double.valueOf(rate);
            }
        }
        catch (NumberFormatException e) {
            // Standardwert beibehalten
        }
        catch (Exception e) {
            // Standardwert beibehalten
        }
        euroRate = result;
        return result;
    }

    public static int detectCurrency(String amount) {

        // Reads the original, uncleaned string; euro markers win over pound markers, and anything
        // else counts as dollars.
        if (amount.contains("€") || amount.contains("&euro;") || amount.contains("EUR") ||  amount.contains("Eur") || amount.contains("\\u20ac")) {
            return 3;
        }
        else if (amount.contains("£") || amount.contains("UKP") || amount.contains("GBP")) {
            return 4;
        }

        // Default = Dollar
        return 2;
    }
}
