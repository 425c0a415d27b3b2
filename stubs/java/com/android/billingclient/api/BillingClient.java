// Stand-in for Play Billing's client. It sells nothing: it connects at once, answering OK on the
// main looper, and its billing config carries the country of the device's locale.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int ERROR = 6;
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        handler.post(() -> {
            if (!connected) {
                listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected"), null);
                return;
            }
            String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            if (country.isEmpty()) {
                listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.ERROR, "No country in the device locale"), null);
            } else {
                listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.OK, ""), new BillingConfig(country));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * The listener is ignored here, so purchase updates never arrive; Play Billing's builder
         * keeps it and reports purchase results through it.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
