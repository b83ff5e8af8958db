/*
 * Defines a Binder interface with two calls, MGCheck returning a string and rt returning a list of
 * strings for a name, together with the marshalling on both sides. A service implements Stub and
 * handles incoming calls in onTransact, while clients call asInterface and get either the local
 * object in the same process or a Proxy that writes parcels and calls transact. Proxy and Stub
 * must agree on the transaction codes, the interface token and the order of written and read
 * values. Default answers every call with null.
 */
package kr.co.zalvevik.eversafe;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IEversafeAIDLService extends IInterface {
    /**
     * Interface token written by the proxy and enforced by the stub; both ends must use the same
     * string.
     */
    String DESCRIPTOR = "kr.co.zalvevik.eversafe.IEversafeAIDLService";

    List<String> rt(String name) throws RemoteException;
    String MGCheck() throws RemoteException;


    public static abstract class Stub extends Binder implements IEversafeAIDLService {

        static final int TRANSACTION_rt = 2;
        /**
         * MGCheck uses code 1 and rt uses code 2, both inside the user call range that starts at
         * FIRST_CALL_TRANSACTION, so both carry the interface token.
         */
        static final int TRANSACTION_MGCheck = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it for
            // in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEversafeAIDLService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A local match avoids marshalling; any other binder is wrapped in a Proxy.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof IEversafeAIDLService?(IEversafeAIDLService)iin:new IEversafeAIDLService.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // user transaction codes carry the interface token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface throws SecurityException when the token does not match, so a
                // caller using another descriptor is rejected before dispatch.
                data.enforceInterface(DESCRIPTOR);
            }
            switch(code) {
                case TRANSACTION_MGCheck:
                    String mgCheckResult = this.MGCheck();
                    // writeNoException must come before the result, because the proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(mgCheckResult);
                    return true;
                case TRANSACTION_rt:
                    List<String> rtResult = this.rt(data.readString());
                    reply.writeNoException();
                    reply.writeStringList(rtResult);
                    return true;
                // Answers descriptor queries with the interface name, without any token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEversafeAIDLService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public String MGCheck() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_MGCheck, _data, _reply, 0);
                    // Rethrows any exception that the service side wrote into the reply.
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    // Parcels come from a pool and are returned in finally, even if transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public List<String> rt(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<String> result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    this.mRemote.transact(TRANSACTION_rt, _data, _reply, 0);
                    _reply.readException();
                    // Reads the list in the same form that writeStringList used; a null list
                    // written by the stub reads back as null.
                    result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }
        }
    }

    /**
     * Implementation that does nothing: both calls and asBinder return null.
     */
    class Default implements IEversafeAIDLService {

        @Override
        public List<String> rt(String name) throws RemoteException {
            return null;
        }

        @Override
        public String MGCheck() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
