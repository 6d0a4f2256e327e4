package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * IPC Binder interface of the advertising id service.
 *
 */
public interface AdvertisingIdService extends IInterface {
    /**
     * Each call is a blocking IPC and throws RemoteException when the service is unreachable.
     */
    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled() throws RemoteException;

    boolean setLimitAdTracking(boolean limitAdTracking) throws RemoteException;

}
