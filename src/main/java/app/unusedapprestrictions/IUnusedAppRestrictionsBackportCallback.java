/*
 * Declares a Binder callback interface whose DESCRIPTOR is built at class load by swapping dollar
 * signs for dots. Stub.asInterface turns a binder into this interface. It returns null for a null
 * binder, and returns the local object when queryLocalInterface finds one in the same process.
 * Otherwise it wraps the binder in a Proxy, which only exposes asBinder.
 */
package app.unusedapprestrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IUnusedAppRestrictionsBackportCallback extends IInterface {
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    abstract class Stub extends Binder implements IUnusedAppRestrictionsBackportCallback {
        public static IUnusedAppRestrictionsBackportCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(IUnusedAppRestrictionsBackportCallback.DESCRIPTOR);
            // A match here means the caller is in the same process, so the object is returned
            // directly with no proxy in between.
            if (iface != null && iface instanceof IUnusedAppRestrictionsBackportCallback) {
                return (IUnusedAppRestrictionsBackportCallback) iface;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements IUnusedAppRestrictionsBackportCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
