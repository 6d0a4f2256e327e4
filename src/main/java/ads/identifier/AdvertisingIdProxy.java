/*
 * Client side of a Binder interface. Each method takes a parcel that already starts with the
 * interface token and sends it through transactAndRead under a fixed transaction code: 1 for the
 * id, 6 for the tracking flag query and 2 for the set call. It then reads one value from the reply
 * and recycles the reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.os.ParcelCompat;

/**
 * Binder proxy for the advertising id service.
 *
 */
public final class AdvertisingIdProxy extends BaseBinderProxy implements AdvertisingIdService {

    AdvertisingIdProxy(IBinder iBinder) {
        super(iBinder,
                "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    /**
     * Get user Advertising ID.
     */
    @Override
    public String getId() throws RemoteException {
        Parcel rdata = transactAndRead(1, obtainWriteParcel());
        String uuid = rdata.readString();
        // The reply parcel belongs to this method once transactAndRead returns. The request parcel
        // was already recycled inside that call, so only the reply needs releasing here.
        rdata.recycle();
        return uuid;
    }

    @Override
    public boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel rdata = transactAndRead(6, obtainWriteParcel());
        boolean enabled = ParcelCompat.readBoolean(rdata);
        rdata.recycle();
        return enabled;
    }

    @Override
    public boolean setLimitAdTracking(boolean limitAdTracking) throws RemoteException {
        Parcel data = obtainWriteParcel();
        ParcelCompat.writeBoolean(data, true);
        Parcel rdata = transactAndRead(2, data);
        boolean result = ParcelCompat.readBoolean(rdata);
        rdata.recycle();
        return result;
    }

}
