// Stand-in for the store's in-app billing helper (Google Play In-app Billing, the "IabHelper" the
// app ships): refresh() connects to a pretend store service, which reports itself ready on the main
// thread; a purchase flow is always answered unpaid (no success, no purchase) on the main thread.
// Nothing here ever reports a paid purchase: only a caller's own call to a CameraController can.
package com.solnedex.gudakpro.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class BillingHelper {
    private static final String TAG = "BillingHelper";

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ITEM_UNAVAILABLE = 4;

    /** True once the store service has answered the connection made by refresh(). */
    public boolean serviceReady;

    private final Handler mainHandler;
    private boolean asyncInProgress;
    private String asyncOperation;

    public BillingHelper(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /** Connects to the store service; it answers on the main thread, and then the service is ready. */
    public void refresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                serviceReady = true;
                Log.i(TAG, "Store service connected");
            }
        });
    }

    /**
     * Asks the store for sku. The stand-in store sells nothing: the listener is told, on the main
     * thread, that the item is unavailable, with no purchase.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final CameraController listener, String extraData)
            throws IabAsyncInProgressException {
        // Unlike IabHelper, which throws IllegalStateException before setup finishes, this never
        // reads serviceReady.
        flagStartAsync("launchPurchaseFlow");
        Log.i(TAG, "Purchase of " + sku + " asked by " + activity.getClass().getSimpleName()
                + " (request " + requestCode + ", payload " + extraData + ")");
        // No purchase screen opens; IabHelper starts the store's purchase activity and answers
        // later.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onPurchaseFinished(new Result(RESPONSE_ITEM_UNAVAILABLE,
                        "Item unavailable: " + sku), null);
            }
        });
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    /** Ends the pending store operation, so that a new one may start. */
    public void flagEndAsync() {
        asyncOperation = null;
        asyncInProgress = false;
    }

    /** Told when a purchase flow ends; purchase is null unless the result is a success. */
    public interface CameraController {
        void onPurchaseFinished(Result result, Purchase purchase);
    }

    /** The store's answer to a request. */
    public static class Result {
        private final int response;
        private final String message;

        public Result(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public boolean isFailure() {
            return response != RESPONSE_OK;
        }

        @Override
        public String toString() {
            return "Result " + response + ": " + message;
        }
    }

    /** A bought item. */
    public static class Purchase {
        private final String sku;

        public Purchase(String sku) {
            this.sku = sku;
        }

        public String getSku() {
            return sku;
        }
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
