/*
 * Declares a Binder service interface with a single setCallback operation. Stub registers itself
 * under DESCRIPTOR in its constructor, so local lookups of that descriptor find it. onTransact
 * then dispatches incoming calls by transaction code: it checks the interface token, answers
 * descriptor queries, and turns code 1 into setCallback.
 */
package app.unusedapprestrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUnusedAppRestrictionsBackportService extends IInterface {
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    abstract class Stub extends Binder implements IUnusedAppRestrictionsBackportService {
        public Stub() {
            attachInterface(this, IUnusedAppRestrictionsBackportService.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IUnusedAppRestrictionsBackportService.DESCRIPTOR;
            // Codes 1 through 16777215 are the user call range; each must carry this interface
            // token, or enforceInterface throws.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }

            // The strong binder read from the parcel is converted through the callback Stub; a
            // null binder yields a null callback.
            if (code == 1) {
                setCallback(IUnusedAppRestrictionsBackportCallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    void setCallback(IUnusedAppRestrictionsBackportCallback iUnusedAppRestrictionsBackportCallback);

}
