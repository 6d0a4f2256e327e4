package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Ads generic IPC proxy class.
 *
 */
public abstract class BaseBinderProxy implements IInterface {
    private final IBinder iBinder;
    private final String describe;

    protected BaseBinderProxy(IBinder iBinder, String s) {
        this.iBinder = iBinder;
        // The descriptor is fixed to the advertising id interface; the second constructor argument
        // is not used.
        this.describe = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    protected final Parcel obtainWriteParcel() {
        Parcel obtain = Parcel.obtain();
        // The service checks this token first, so every request parcel must start with it.
        obtain.writeInterfaceToken(describe);
        return obtain;
    }

    @Override
    public final IBinder asBinder() {
        return iBinder;
    }

    /**
     * Proxy implementation of IPCs binder transact & reply method.
     * Exception must be caught & handle accordingly.
     *
     * @param txAction target action method to be trigger
     * @param txdata   data parcel to send to IPCs
     */
    protected final Parcel transactAndRead(int txAction, Parcel txdata) throws RemoteException {
        Parcel rdata = Parcel.obtain();
        try {
            // Flag 0 makes a blocking call that waits for the reply.
            iBinder.transact(txAction, txdata, rdata, 0);
            // Rethrows any exception the remote side wrote into the reply.
            rdata.readException();
        }
        catch (RuntimeException e) {
            // On failure the reply is recycled here because the caller never receives it.
            rdata.recycle();
            throw e;
        } finally {
            // The request parcel is always recycled, so callers must not reuse it after this call.
            txdata.recycle();
        }
        // On success the caller owns the reply and must recycle it.
        return rdata;
    }

}
