/*
 * Tracks the networks that a ConnectivityManager callback reports, and answers whether a usable
 * connection exists. initialize registers one callback. Its methods add, update and remove
 * per-network entries in networkInfoMap, keyed by each Network's hashCode, and destroy unregisters
 * it and empties the map. Every read and write of the map and the two flags holds the lock on this
 * object, including inside the callback methods. isReliable tells callers whether the map can be
 * trusted before they rely on isNetworkEnabledFromApi21.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.HashMap;

public class EversafeNetworkCallback {

    /**
     * Last reported state of one network: blocked starts false, and networkCaps and linkProps stay
     * null until the matching callback reports them.
     */
    public class NetworkInfo{
        public boolean             blocked      = false;
        public NetworkCapabilities networkCaps  = null;
        public LinkProperties      linkProps    = null;
    }

     /**
      * Set by the callbacks and never cleared, not even by reset, so once both have fired,
      * isReliable stays true even with an empty map.
      */
     boolean onBlockedStatusChangedCalledAtLeastOnce           = false;
     boolean onCapabilitiesChangedCalledAtLeastOnce            = false;


    private HashMap<Integer, NetworkInfo> networkInfoMap;
    private ConnectivityManager.NetworkCallback callback = null;

     /**
      * Replaces the map instead of clearing it, and leaves the flags and the registered callback
      * as they are.
      */
     void reset(){
        synchronized (this) {
            networkInfoMap = new HashMap<>();
        }
    }

    EversafeNetworkCallback() {
        reset();
    }

    private void initializeFromApi21(Context context) throws RuntimeException {
        synchronized (this) {
            // Registration happens at most once; a second call while a callback is held returns at
            // once.
            if (null != callback) return;

            // Captured so the anonymous callback can lock the outer object; inside the callback,
            // this is the callback itself, which is a different monitor.
            EversafeNetworkCallback parent = this;

            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null == connectivityManager) {
                    throw new RuntimeException("connectivity");
                }

                callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        synchronized (parent) {
                            // A newly available network starts with an empty entry, replacing any
                            // entry under the same key.
                            networkInfoMap.put(network.hashCode(), new NetworkInfo());
                        }
                    }

                    @Override
                    public void onBlockedStatusChanged(Network network, boolean blocked) {
                        super.onBlockedStatusChanged(network, blocked);
                        synchronized (parent) {
                            // The flag is set whether or not the network already has an entry in
                            // the map.
                            networkInfoMap.getOrDefault(network.hashCode(), new NetworkInfo()).blocked = blocked;
                            onBlockedStatusChangedCalledAtLeastOnce = true;
                        }
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCaps) {
                        super.onCapabilitiesChanged(network, networkCaps);
                        synchronized (parent) {
                            networkInfoMap.getOrDefault(network.hashCode(), new NetworkInfo()).networkCaps = networkCaps;
                            onCapabilitiesChangedCalledAtLeastOnce = true;
                        }
                    }

                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProps) {
                        super.onLinkPropertiesChanged(network, linkProps);
                        synchronized (parent) {
                            networkInfoMap.getOrDefault(network.hashCode(), new NetworkInfo()).linkProps = linkProps;
                        }
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        synchronized (parent) {
                            // A network that is about to be lost is dropped here rather than at
                            // onLost, so it stops counting as usable at once.
                            networkInfoMap.remove(network.hashCode());
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        synchronized (parent) {
                            networkInfoMap.remove(network.hashCode());
                        }
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        // reset locks the outer object itself, so no synchronized block is needed
                        // here.
                        reset();
                    }
                };

                NetworkRequest req = new NetworkRequest.Builder()
                        .build();
                connectivityManager.registerNetworkCallback(req, callback);
            }
            catch(RuntimeException e){
                // Clearing the field lets a later initialize call try again after a failure.
                callback = null;
                throw e;
            }
        }
    }

     void initialize(Context context) throws RuntimeException {
        initializeFromApi21(context);
    }

    void destroyFromApi21(Context context){
        synchronized (this) {
            // Nothing to undo if initialize never succeeded or destroy already ran.
            if (null == callback) return;

            reset();

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager, the callback stays set and registered, although the
            // map was already emptied above.
            if (null == connectivityManager) return;

            connectivityManager.unregisterNetworkCallback(callback);
            callback = null;
        }
    }

    void destroy(Context context){
        destroyFromApi21(context);
    }

    boolean isNetworkEnabledFromApi21() {
        synchronized (this) {
            // True if any tracked network is unblocked and has all five capabilities; one whose
            // capabilities have not been reported yet has none.
            return networkInfoMap.values().stream().anyMatch(m -> {
                    return m.blocked == false && m.networkCaps != null && m.networkCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            && m.networkCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && m.networkCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                            && m.networkCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                            && m.networkCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
            });
        }
    }

    NetworkInfo getActiveEversafeNetworkInfoFromApi21() {
        synchronized (this ) {
            Object[] validNis = networkInfoMap.values().stream().filter(ni -> ni.networkCaps != null && ni.networkCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)).toArray();
            // Exactly one network with the INTERNET capability is required: with Wi-Fi and
            // cellular both reporting it, the array has two entries and null is returned, as it is
            // when none do.
            if(1 != validNis.length){
                return null;
            }
            else{
                return (NetworkInfo) validNis[0];
            }
        }
    }

     boolean isReliable(){
        synchronized (this) {
            // Returns false only while no network is tracked and at least one of the two callbacks
            // has never fired. An empty map with only onCapabilitiesChanged seen so far gives
            // false; an empty map after both have fired gives true.
            if ( networkInfoMap.size() == 0 ) {
                if (!onBlockedStatusChangedCalledAtLeastOnce || !onCapabilitiesChangedCalledAtLeastOnce) {
                    return false;
                }
            }

            return true;
        }
    }
}
