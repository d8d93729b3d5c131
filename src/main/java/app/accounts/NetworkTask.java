/*
 * Base for account update tasks. A subclass supplies fetchInBackground, which runs on the worker
 * thread, and parseResult, which runs on the UI thread. Both can use httpGet and httpPost, which
 * share one client, one context holding a cookie store, and a list of extra headers consumed once.
 * initFromAccount or initWithCredentials must run before execute, because doInBackground and
 * onPostExecute both read account.agencyId. Failures travel as strings that start with
 * "::VoPERR::". onPostExecute splits these, sets the account's update state, and then updates
 * either the login fragment's widgets or the main screen's progress, amounts, logs and widget.
 */
package app.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AssetUtils;
import app.core.CurrencyFormatter;
import app.core.Defaults;
import app.core.DatabaseHolder;
import app.core.StockLogger;
import app.core.TlsSocketFactory;
import stock.agency.AgencyRecord;

import com.dorrotia.stockagent2.AccountsLoginFragment;
import com.dorrotia.stockagent2.MainActivityBase;
import com.dorrotia.stockagent2.MainFooterFragment;
import com.dorrotia.stockagent2.R;
import com.dorrotia.stockagent2.StockAgency;
import com.dorrotia.stockagent2.StockAgentAppWidget;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public abstract class NetworkTask extends AsyncTask<String, String, String> {

    /**
     * Defaults to empty. The init methods overwrite it, and onPreExecute trims it.
     */
    public String username = "";
    public String password = "";
    public Account account = null;
    public boolean silent = false;
    /**
     * Filled only in silent runs that are not web login. It is copied into account.subtitle on the
     * refresh path.
     */
    public String extraInfo = null;
    public DefaultHttpClient httpClient = new DefaultHttpClient();
    public final HttpContext httpContext = new BasicHttpContext();
    /**
     * Extra request headers used by the next httpGet or httpPost only, then cleared. They are also
     * cleared in onPostExecute, so none carry over to another run.
     */
    public final List<NameValuePair> headers = new ArrayList<>();
    public Properties settings = null;
    /**
     * Shown in parentheses after the cancel or failed label on the login path. It is reset to
     * empty in onPreExecute.
     */
    public String detail = "";
    public boolean active = true;

    /**
     * Example: an exception with no cause and message "timeout" gives "::VoPERR::G0: timeout".
     * Cause text and message are joined with no space. Any ";;ERRD;;" is removed, so the text
     * cannot be split as if it carried a detail part in onPostExecute.
     */
    public String encodeError(Exception ex) {
        String errorString = "G0: ";
        if (ex.getCause() != null) {
            errorString += ex.getCause().toString();
        }
        errorString += ex.getMessage();
        return "::VoPERR::" + errorString.replace(";;ERRD;;", "");
    }

    /**
     * Hook called from onPreExecute before super. It does nothing unless a subclass overrides it.
     */
    public void reset() {

    }

    public abstract String parseResult(String webResult);
    public abstract String fetchInBackground(String... params);

    /**
     * Called only after the fetch, and only in silent runs that are not web login. Its return
     * value ends up in account.subtitle.
     */
    public String loadExtraData() {
        return "";
    }

    @Override
    public String doInBackground(String... params) {

        // Contributor type 2 is what this class treats as web login. Such accounts never fetch
        // during silent runs.
        boolean webLogin = (StockAgency.getContributorType(account.agencyId) == 2);
        // A cancelled task or a silent web-login run returns "" without any network access.
        String result = (isCancelled() || (webLogin && silent)) ? "" : fetchInBackground(params);
        if(!isCancelled() && silent && !webLogin)
            extraInfo = loadExtraData();
        return result;
    }

    /**
     * Credentials come from the stored agency record, looked up by the account's package suffix.
     * With no record, both stay empty. Settings are loaded only if not already set, so a preset
     * value is kept.
     */
    public void initFromAccount(Account account, boolean silent) {
        this.account = account;
        this.silent = silent;
        String packageSuffix = StockAgency.getPackageSuffix(account.agencyId);
        AgencyRecord agencyRecord = DatabaseHolder.getDatabase().findAgency(packageSuffix);
        this.username = "";
        this.password = "";
        if(agencyRecord != null) {
            this.username = agencyRecord.user;
            this.password = agencyRecord.pwd;
        }
        if(settings == null)
            settings = AssetUtils.loadProperties(packageSuffix);
    }

    /**
     * Used when credentials are typed in rather than stored. The run is forced to be non-silent,
     * so the fetch is not skipped.
     */
    public void initWithCredentials(Account account, String username, String password) {

        this.account = account;
        this.silent = false;
        if(settings == null)
            settings = AssetUtils.loadProperties(StockAgency.getPackageSuffix(account.agencyId));
        this.username = username;
        this.password = password;

    }

    @Override
    public void onPostExecute(String result) {

        super.onPostExecute(result);
        // Leftover headers are cleared here as well, in case a request failed before consuming
        // them.
        headers.clear();
        boolean webLogin = (StockAgency.getContributorType(this.account.agencyId) == 2);
        // Error strings bypass parseResult. Successful results go through it. Cancelled runs and
        // silent web-login runs collapse to "".
        result = (isCancelled() || (webLogin && silent)) ? "" : (result.startsWith("::VoPERR::") ? result : parseResult(result));

        Account account = this.account;

        if(account != null) {

            String extraInfo = this.extraInfo;
            String detail = this.detail;
            // errors arrive as "::VoPERR::<message>;;ERRD;;<detail>"
            Defaults.StringPair errorObj;
            boolean hasError;
            if(result.startsWith("::VoPERR::")) {
                // Example: "::VoPERR::Bad login;;ERRD;;code 7" gives first "Bad login" and second
                // "code 7". "::VoPERR::x" gives first "x" and second "". The result then becomes
                // the second part, so an error without detail leaves result empty.
                String[] error = result.replace("::VoPERR::", "").split(";;ERRD;;");
                errorObj = Defaults.DEFAULT.new StringPair();
                if(error.length == 2) {
                    errorObj.first = error[0];
                    errorObj.second = error[1];
                } else if(error.length == 1) {
                    errorObj.first = error[0];
                    errorObj.second = "";
                }
                result = errorObj.second;
                hasError = true;
            }
            else {
                hasError = false;
                errorObj = null;
            }

            // 3 is used when an error marker was seen and 2 otherwise. It is set before choosing
            // between the login path and the refresh path.
            account.updateState = hasError ? 3 : 2;
            // A pending login updates the login fragment. Any other run is a refresh of the main
            // list.
            if(account.hasPendingLogin) {
                AccountsLoginFragment loginFragment = account.loginFragment;
                if(loginFragment != null) {

                    loginFragment.progressDialog.dismiss();
                    AccountsLoginFragment.loginProgress.setVisibility(View.GONE);
                    // The exact text "canceled" selects the cancel branch. Any other non-empty
                    // result counts as a successful login showing the parsed amount. An empty
                    // result, which includes errors without detail, counts as failed.
                    if(Objects.equals(result, "canceled")) {
                        AccountsLoginFragment.failedLabel.setVisibility(View.VISIBLE);
                        AccountsLoginFragment.okLabel.setVisibility(View.GONE);
                        AccountsLoginFragment.failedLabel.setText(!detail.isEmpty() ? (loginFragment.context.getString(R.string.cancel) + " (" + detail + ")") : loginFragment.context.getString(R.string.cancel));
                        AccountsLoginFragment.useAgencyToggle.setEnabled(true);
                        AccountsLoginFragment.currentAgency.updateState = 1;
                        loginFragment.updateAgencyList(false);
                        // For web-login agencies, the cancel and failed branches show the web
                        // login button and hint again. The success branch hides them.
                        if(2 == StockAgency.getContributorType(AccountsLoginFragment.currentAgency.agencyId)) {
                            AccountsLoginFragment.webLoginButton.setVisibility(View.VISIBLE);
                            AccountsLoginFragment.webLoginText.setVisibility(View.VISIBLE);
                            AccountsLoginFragment.webLoginText.setText(loginFragment.getString(R.string.web_login_hint));
                        }
                    } else if(!result.isEmpty()) {
                        AccountsLoginFragment.okLabel.setVisibility(View.VISIBLE);
                        AccountsLoginFragment.failedLabel.setVisibility(View.GONE);
                        AccountsLoginFragment.okLabel.setText(loginFragment.context.getString(R.string.ok) + " (" + CurrencyFormatter.parseAmount(result) + ")");
                        AccountsLoginFragment.useAgencyToggle.setEnabled(true);
                        AccountsLoginFragment.useAgencyToggle.setChecked(true);
                        AccountsLoginFragment.currentAgency.updateState = 2;
                        loginFragment.updateAgencyList(true);
                        if(2 == StockAgency.getContributorType(AccountsLoginFragment.currentAgency.agencyId)) {
                            AccountsLoginFragment.webLoginButton.setVisibility(View.GONE);
                            AccountsLoginFragment.webLoginText.setVisibility(View.GONE);
                        }
                    } else {
                        AccountsLoginFragment.failedLabel.setVisibility(View.VISIBLE);
                        AccountsLoginFragment.failedLabel.setText(!detail.isEmpty() ? (loginFragment.context.getString(R.string.FAILED) + " (" + detail + ")") : loginFragment.context.getString(R.string.FAILED));
                        AccountsLoginFragment.currentAgency.updateState = 3;
                        loginFragment.updateAgencyList(false);
                        if(2 == StockAgency.getContributorType(AccountsLoginFragment.currentAgency.agencyId)) {
                            AccountsLoginFragment.webLoginButton.setVisibility(View.VISIBLE);
                            AccountsLoginFragment.webLoginText.setVisibility(View.VISIBLE);
                            AccountsLoginFragment.webLoginText.setText(loginFragment.getString(R.string.web_login_hint));
                        }
                    }
                    // The login is saved in all three outcomes, not only on success.
                    loginFragment.saveLogin();
                }
                // The flag is cleared so the account's next run takes the refresh path.
                account.hasPendingLogin = false;
                StockLogger.getInstance().logEvent(account.agencyId, result + " Login", false);
            }
            else {

                account.loading = false;
                account.subtitle = extraInfo;
                ProgressBar progressBar = account.progressBar;
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);
                MainFooterFragment footerFragment = account.footerFragment;
                if(footerFragment != null) {
                    // The footer bar counts finished accounts. When it reaches its maximum, the
                    // refresh spinner stops, the list redraws and the widget update broadcast is
                    // sent, once per full round.
                    MainFooterFragment.progressBar.incrementProgressBy(1);
                    if(MainFooterFragment.progressBar.getProgress() >= MainFooterFragment.progressBar.getMax()) {
                        MainFooterFragment.progressBar.setVisibility(View.GONE);
                        Activity activity = footerFragment.activity;
                        Objects.requireNonNull(activity);
                        MainActivityBase.swipeRefreshLayout.setRefreshing(false);
                        MainActivityBase.agencyAdapter.notifyDataSetChanged();
                        Intent intent = new Intent(activity, StockAgentAppWidget.class);
                        intent.setAction("STOCKAGENTNX_WIDGET_UPDATE_FROM_MAINACTIVITY");
                        activity.sendBroadcast(intent);
                    }
                }

                // Only error-free, non-empty results that do not start with "-" are treated as a
                // new amount. Everything else resets the views and reloads the saved state.
                if(!hasError && !result.isEmpty() && !result.startsWith("-")) {

                    // This default stays as the log text if updateAmount throws.
                    String logMessage = "Exception FinishExecute!";
                    try {
                        logMessage = account.updateAmount(result);
                    }
                    catch (Exception e) {
                        // keep the default log message
                    }

                    // The new-amount difference is appended only when it parses to a non-zero
                    // value. Example: "0,00" would add nothing if it parses to 0.0.
                    if(!account.diffNewAmount.isEmpty()) {
                        if(CurrencyFormatter.parseAmount(account.diffNewAmount) != 0.0)
                            logMessage += " " + account.diffNewAmount;
                    }
                    if(account.failCount > 0)
                        logMessage += " ZFix: " + account.failCount;
                    StockLogger.getInstance().logEvent(account.agencyId, logMessage, false);
                    if(account.footerFragment != null)
                        MainFooterFragment.setResults(result, account.diffNewAmount, account.diffDailyAmount, account.diffMonthlyAmount);
                    if(account.notifyEnabled)
                        account.updateService.reportProgress(account.context, result, account.diffNewAmount, account.diffDailyAmount, account.diffMonthlyAmount);

                }
                else {

                    TextView resultView = account.resultView;
                    if(resultView != null)
                        resultView.setText("");
                    TextView diffView = account.diffView;
                    if(diffView != null)
                        diffView.setVisibility(View.GONE);

                    // updateState is reassigned after loadState, so this run's outcome, not the
                    // reloaded one, is what save(true) stores.
                    account.loadState();
                    account.updateState = hasError ? 3 : 2;
                    account.save(true);

                    StockLogger.getInstance().logEvent(account.agencyId, "prefs day: " + account.diffDailyAmount, hasError);
                    // errorObj is non-null whenever hasError is true, because both are set in the
                    // same error branch above.
                    StockLogger.getInstance().logEvent(account.agencyId, hasError ? errorObj.first : result, hasError);

                }

                // The state is copied to the first entry in the global list with the same
                // agencyId. This happens only when notifications are on and the list is non-empty.
                if(account.notifyEnabled && MainActivityBase.agencies != null && MainActivityBase.agencies.size() > 0) {
                    for(Account acc : MainActivityBase.agencies) {
                        if(acc.agencyId == account.agencyId) {
                            acc.updateState = account.updateState;
                            break;
                        }
                    }
                }

                account.updateTask = null;

            }

        }

        silent = false;

    }

    @Override
    public void onPreExecute() {
        this.username = this.username.trim();
        this.password = this.password.trim();
        // The loading flag is set only for refresh runs, not pending logins. The list redraws only
        // when Account.activity is set.
        if(account != null && !account.hasPendingLogin) {
            account.loading = true;
            if(Account.activity != null)
                MainActivityBase.agencyAdapter.notifyDataSetChanged();
        }
        // Clearing detail before reset lets a subclass's reset start from an empty detail.
        detail = "";
        reset();
        super.onPreExecute();
    }

    public WebView getWebView() {
        return null;
    }

    public String getTag() {
        return "";
    }

    public String getSecondaryText() {
        return "";
    }

    public NetworkTask() {
        // Each task gets its own cookie store, so cookies set by one request are sent on later
        // requests of the same task only.
        httpContext.setAttribute("http.cookie-store", new BasicCookieStore());
    }

    // Builds a client for https that checks certificates and host names with the platform defaults
    public static DefaultHttpClient withTlsSocketFactory(DefaultHttpClient base) {

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null key managers, trust managers and random source makes the context use
            // the platform defaults for each.
            sc.init(null, null, null);
            SSLSocketFactory sf = new TlsSocketFactory(sc);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = base.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // The https scheme is registered in the base client's own connection manager, which
            // the returned client then shares.
            sr.register(new Scheme("https", sf, 443));
            return new DefaultHttpClient(ccm, base.getParams());
        }
        catch(Exception ex) {
            // Any setup failure yields null, so callers must check before use.
            return null;
        }

    }

    public String httpGet(String url, boolean followRedirect) {

        // A cancelled task or an empty URL returns "" without sending a request.
        if(isCancelled()) return "";
        if(url.isEmpty()) return "";

        StringBuilder result = new StringBuilder();
        try {

            HttpGet request = new HttpGet(url);
            // The default headers are set first, so any entry in headers with the same name
            // replaces them through setHeader.
            request.setHeader("User-Agent", "Mozilla/5.0");
            request.setHeader("Accept-Language","en-US,en;q=0.5");
            request.setHeader("Connection", "keep-alive");
            request.setHeader("Pragma", "no-cache");

            if(headers.size() > 0) {
                for(int i = 0; i < headers.size(); i++) {
                    NameValuePair nvp = headers.get(i);
                    request.setHeader(nvp.getName(), nvp.getValue());
                }
                headers.clear();
            }

            HttpParams p = new BasicHttpParams();
            HttpClientParams.setRedirecting(p, followRedirect);
            // 120 * 1000 gives 120000 ms, used for both the connect timeout and the read timeout.
            HttpConnectionParams.setConnectionTimeout(p, 120 * 1000);
            HttpConnectionParams.setSoTimeout(p, 120 * 1000);
            request.setParams(p);

            HttpResponse response = httpClient.execute(request, httpContext);

            InputStream is = response.getEntity().getContent();
            // The GET body is decoded as UTF-8. httpPost below uses the platform default charset
            // instead.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = "";
            // readLine drops line terminators, so the lines are concatenated with no newlines.
            // Cancelling mid-read returns the partial text.
            while ((line = rd.readLine()) != null) {
                if(isCancelled()) break;
                result.append(line);
            }
            rd.close();


        }
        catch (SocketTimeoutException ex) {
            // Timeouts are rethrown unchanged, like every other exception. The checked type
            // escapes without being declared.
            throw rethrow(ex);
        }
        catch (Exception e) {
            throw rethrow(e);
        }

        return result.toString();

    }

    public String httpPost(String url, List<NameValuePair> urlParametersList, boolean followRedirect) {

        if(isCancelled()) return "";
        if(url.isEmpty()) return "";

        StringBuilder result = new StringBuilder();
        try {

            HttpPost request = new HttpPost(url);
            request.setHeader("User-Agent", "Mozilla/5.0");
            request.setHeader("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            request.setHeader("Accept-Language","en-US,en;q=0.5");
            request.setHeader("Connection", "keep-alive");
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            request.setHeader("Pragma", "no-cache");

            if(headers.size() > 0) {
                for(int i = 0; i < headers.size(); i++) {
                    NameValuePair nvp = headers.get(i);
                    request.setHeader(nvp.getName(), nvp.getValue());
                }
                headers.clear();
            }

            // A form entity is attached only when there are parameters. An empty list sends a POST
            // with no body.
            if(urlParametersList.size() > 0)
                request.setEntity(new UrlEncodedFormEntity(urlParametersList));
            HttpParams p = new BasicHttpParams();
            HttpClientParams.setRedirecting(p, followRedirect);
            HttpConnectionParams.setConnectionTimeout(p, 120 * 1000);
            HttpConnectionParams.setSoTimeout(p, 120 * 1000);
            request.setParams(p);

            HttpResponse response = httpClient.execute(request, httpContext);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = "";
            while ((line = rd.readLine()) != null) {
                if(isCancelled()) break;
                result.append(line);
            }
            rd.close();

        }
        catch (SocketTimeoutException ex) {
            throw rethrow(ex);
        }
        catch (Exception e) {
            throw rethrow(e);
        }

        return result.toString();

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast has no effect at run time, so the original exception is thrown
        // unchanged. The RuntimeException return type lets call sites write throw rethrow(e) in
        // methods that must return a value.
        throw (T) thrown;
    }

    public static class AcceptGzipInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(HttpRequest hr, HttpContext hc) {
            // Gzip is requested only when no Accept-Encoding header is already present, so an
            // explicitly set header wins. The interceptor must be added to a client to take
            // effect.
            if (!hr.containsHeader("Accept-Encoding"))
                hr.addHeader("Accept-Encoding", "gzip");
        }
    }

    public static class GzipResponseInterceptor implements HttpResponseInterceptor {

        @Override
        public void process(HttpResponse hr, HttpContext hc) {

            HttpEntity entity = hr.getEntity();
            Header contentEncoding = entity.getContentEncoding();
            // A response without Content-Encoding is left as it is.
            if (contentEncoding == null)
                return;

            for (HeaderElement elem : contentEncoding.getElements()) {
                // The match is case-insensitive, and the entity is wrapped at most once, even if
                // gzip is listed more than once.
                if (elem.getName().equalsIgnoreCase("gzip")) {
                    hr.setEntity(new GzipEntity(hr.getEntity()));
                    break;
                }
            }

        }

    }

    public static class GzipEntity extends HttpEntityWrapper {
        public GzipEntity(HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() {
            try {
                // Each call wraps the underlying content in a new GZIPInputStream. Stream errors
                // are rethrown unchecked.
                return new GZIPInputStream(wrappedEntity.getContent());
            }
            catch(Exception ex) {
                throw rethrow(ex);
            }
        }

        @Override
        public long getContentLength() {
            // -1 marks the length as unknown, because the wrapped entity's length counts
            // compressed bytes, not the decompressed stream.
            return -1;
        }
    }

}
