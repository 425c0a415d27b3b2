/*
 * Looks up the Play Billing country code and reports it through the callback. Control runs from
 * startConnection to onBillingSetupFinished, then getBillingConfigAsync, then
 * onBillingConfigResponse. A disconnect can arrive at any point, so the answered flag shared by
 * the listeners lets only the first result reach the callback. Every path ends the connection.
 * Each call builds its own client and flag, so calls share no state.
 */
package com.galbera.storelocation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StoreLocation
{
    public static void GetStoreLocation(Context context, final IStoreLocationCallback callback)
    {
        // Nothing is bought here, so purchase updates are ignored. The builder still needs a
        // listener and pending-purchase support.
        final BillingClient client = BillingClient.newBuilder(context)
            .setListener(new PurchasesUpdatedListener()
            {
                @Override
                public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {}
            })
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
        // Set by the first result, so the callback is answered once however the connection ends.
        final AtomicBoolean answered = new AtomicBoolean(false);

        client.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                // The config is requested only after a successful setup; any other code is
                // reported as an error.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    // Default parameters; no options are set.
                    final GetBillingConfigParams params = GetBillingConfigParams
                        .newBuilder()
                        .build();

                    client.getBillingConfigAsync(params, new BillingConfigResponseListener()
                    {
                        @Override
                        public void onBillingConfigResponse(@NonNull BillingResult billingResult, BillingConfig billingConfig)
                        {
                            // A disconnect that came first has answered and ended the connection.
                            if (answered.getAndSet(true)) return;
                            // A null config is treated as an error even when the response code is
                            // OK.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null)
                            {
                                callback.onFinished(billingConfig.getCountryCode());
                            }
                            else
                            {
                                callback.onError(billingResult.getDebugMessage());
                            }

                            client.endConnection();
                        }
                    });
                }
                else
                {
                    // A disconnect that came first has answered already.
                    if (!answered.getAndSet(true)) callback.onError(billingResult.getDebugMessage());
                    // Ends the connection whether or not this path sent the answer.
                    client.endConnection();
                }
            }

            // This can fire before setup finishes or while the config request is still pending.
            @Override
            public void onBillingServiceDisconnected()
            {
                // A disconnect after a result has already been delivered reports nothing more.
                if (!answered.getAndSet(true)) callback.onError("Billing service disconnected");
                client.endConnection();
            }
        });
    }
}
