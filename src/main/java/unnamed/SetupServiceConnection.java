/*
 * Runs when the billing service binds: it stores the service on helper, asks whether in-app
 * billing version 3 is supported for this package, sets helper.setupDone only on a 0 answer, and
 * reports the outcome to the optional listener.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Finishes billing setup once the store's service is bound: it must support in-app items.
 */
final class SetupServiceConnection implements ServiceConnection {
    private final BillingListeners helper;
    private final BillingListeners.OnIabSetupFinishedListener listener;

    SetupServiceConnection(BillingListeners helper, BillingListeners.OnIabSetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // After disposal the bind is ignored: service stays unset and the listener is never
        // called.
        if (helper.disposed) {
            return;
        }
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        IabResult result;
        // asInterface returns null for a null binder, which is reported as code 3 without calling
        // the service.
        if (helper.service == null) {
            result = new IabResult(3, "Billing service unavailable on device.");
        } else {
            try {
                int response = helper.service.isBillingSupported(3, helper.context.getPackageName(), "inapp");
                if (response == 0) {
                    helper.setupDone = true;
                    result = new IabResult(0, "Setup successful.");
                } else {
                    result = new IabResult(response, "Error checking for billing v3 support.");
                }
            } catch (RemoteException e) {
                result = new IabResult(-1001, "RemoteException while setting up in-app billing.");
            }
        }
        if (listener != null) {
            listener.onSetupFinished(result);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service is cleared; setupDone keeps its value, so a disconnected helper can
        // still read as set up.
        helper.service = null;
    }
}
