// Stand-in for the hidden AIDL interface of the platform's "lorvadex" system service
// (ServiceManager.getService("lorvadex")), which the device ships under the obfuscated name
// android.os.a.a_2. Its real name and descriptor cannot be recovered. Only the members that
// com.lorvadex.android.ssm.SpacesServiceHelper calls are declared here.
package android.os.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface a_2 extends IInterface {
    /** getEnforcedRestrictions: restriction names the platform enforces. */
    List<String> c() throws RemoteException;

    /** getUserRestrictions: restriction names explicitly set for users. */
    List<String> d() throws RemoteException;

    /**
     * Stub. A local stand-in service extends this class and is registered as "lorvadex"; the
     * constructor attaches it so that {@link #a(IBinder)} finds it.
     */
    abstract class a_3 extends Binder implements a_2 {
        /** Stand-in descriptor; the platform's real one is unknown. */
        public static final String DESCRIPTOR = "android.os.a.a_2";

        protected a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * asInterface: null for a null binder. There is no proxy, so a binder from another
         * process (or one that is not an a_2) also gives null, which the caller treats as
         * "service not available".
         */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            return iface instanceof a_2 ? (a_2) iface : null;
        }
    }
}
