/*
 * Presenter built from a SubscriptionManager that it does not store.
 */
package app.ui;

import com.dorrotia.stockagent2.subs.SubscriptionManager;

import presenter.Presenter;

public class SubsPresenter implements Presenter
{
    public SubsPresenter(SubscriptionManager subscriptionManager)
    {
    }

}
