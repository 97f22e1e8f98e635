// Stand-in for the hidden AIDL interface of the platform's "lorvadex" system service
// (ServiceManager.getService("lorvadex")). Its real name and descriptor cannot be recovered. Only
// the members that com.lorvadex.android.ssm.SpacesServiceHelper calls are declared here.
package android.os;

import java.util.List;

public interface ILorvaDexService extends IInterface {
    /** Restriction names the platform enforces. */
    List<String> getEnforcedRestrictions() throws RemoteException;

    /** Restriction names explicitly set for users. */
    List<String> getUserRestrictions() throws RemoteException;

    /**
     * A local stand-in service extends this class and is registered as "lorvadex"; the
     * constructor attaches it so that {@link #asInterface(IBinder)} finds it.
     */
    abstract class Stub extends Binder implements ILorvaDexService {
        /** Stand-in descriptor; the platform's real one is unknown. */
        public static final String DESCRIPTOR = "android.os.ILorvaDexService";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null for a null binder. There is no proxy, so a binder from another process (or one
         * that is not an ILorvaDexService) also gives null, which the caller treats as "service
         * not available".
         */
        public static ILorvaDexService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            return iface instanceof ILorvaDexService ? (ILorvaDexService) iface : null;
        }
    }
}
