/*
 * Checks reachability in three ways: a TCP connect to port 80, a name lookup bounded by a timeout,
 * and Android connectivity state. isDnsPing clears the DNS cache, runs the lookup on a shared pool
 * and maps the outcome through DnsListener to NetworkStateFromDns. isNeworkEnabled prefers the
 * callback tracker on Android 10 and later.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class EversafeNetworkManager {
	private ExecutorService getIpThreadPool = null;

	public final NetworkStateFromDns isConnectPing(final String host) {
		Socket s  = new Socket();
		NetworkStateFromDns nsfd = null;
		try {
			// Waits up to 1200 ms. A successful connect gives Enabled, an unresolved host gives
			// Disabled, and any other exception gives Unrest.
			s.connect(new InetSocketAddress(host,80),1200);
			if (s.isConnected()) {
				nsfd = NetworkStateFromDns.Enabled;
			}
			s.close();
		} catch (UnknownHostException e) {
			nsfd = NetworkStateFromDns.Disabled;
		} catch (Exception e) {
			// Keeps Enabled when the connect succeeded and only close threw.
			if (nsfd == null) {
				nsfd = NetworkStateFromDns.Unrest;
			}
		}
		return nsfd;
	}
	// port한번 붙어보고
	// result해석

	public final synchronized NetworkStateFromDns isDnsPing(final String host) {
		DnsListener dl = new DnsListener();
		getIP(dl, host);
		// A null ip means the wait timed out and maps to Unrest, while the literal "-1" marks a
		// failed lookup and maps to Disabled.
		return NetworkStateFromDns.valueOfIp(dl.getIp());
	}

	public final static boolean isNeworkEnabledBeforeApi29(final EversafeContext context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo actNetwork = connectivityManager.getActiveNetworkInfo();

		return actNetwork != null && actNetwork.isConnected();
	}

	public final static boolean isNeworkEnabled(final EversafeContext context) {
		boolean useLegacyCheck = true;
		boolean ret = false;
		// network state check start
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.getNetworkCallback().isReliable() ){
			ret = context.getNetworkCallback().isNetworkEnabledFromApi21();
			useLegacyCheck = false;
		}

		if(useLegacyCheck){
			ret = isNeworkEnabledBeforeApi29(context);
		}

		return ret;
	}
	
	private final synchronized void clearDnsList() {
		try {
			// Finds clearDnsCache by name through reflection and calls it as a static method; if
			// no such method exists or the call fails, nothing happens.
			Method[] list = InetAddress.class.getDeclaredMethods();
			for (Method method : list) {
				if (method.getName().equals("clearDnsCache")) {
					method.invoke(null);
					break;
				}
			}
		} catch (Exception e) {
			
		}
	}
	// dnsCache clear
	
	private final void getIP(final DnsListener dl, final String host) {
		clearDnsList();
		
		synchronized (this) {
			// The five-thread pool is created lazily under the lock and reused by every later
			// lookup.
			if(getIpThreadPool == null)getIpThreadPool = Executors.newFixedThreadPool(5);
		}
		
		Future<String> future = getIpThreadPool.submit(() -> {
			try {
				InetAddress ia = InetAddress.getByName(host);
				dl.onIp(ia.getHostAddress());
				return ia.getHostAddress();
			} catch (Exception e) {
				dl.onIp("-1");
				return "-1";
			}
		});
		
		long now = System.currentTimeMillis();
		
		// Polls every 100 ms until a result arrives or 1200 ms pass, so a lookup that finishes at
		// 350 ms is seen after the sleep that ends near 400 ms. Interrupts are ignored and the
		// wait goes on.
		while (!dl.dispose && (System.currentTimeMillis() - now) < 1200L) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		
		if (dl.getIp() == null) {
			// Marking the listener disposed turns a late onIp into a no-op, so a timed-out lookup
			// never sets an ip afterwards.
			dl.setTimeout();
			future.cancel(true);
		}
	}
	// ip 추출
	
	final class DnsListener {
		/**
		 * Volatile so the polling loop in getIP sees the change without taking the lock; only the
		 * first onIp result is kept.
		 */
		private volatile boolean dispose = false;
		private String ip = null;
		
		final synchronized void onIp(final String ip) {
			if(dispose)return;
			dispose = true;
			this.ip = ip;
		}

		// received ip
		final synchronized void setTimeout() {
			dispose = true;
		}
		// timeout
		final synchronized String getIp() {
			return ip;
		}
		// get ip ( Complete )
	}
	
	enum NetworkStateFromDns{
		Enabled,
		Disabled,
		Unrest;
		
		private String ip;
		
		private NetworkStateFromDns() {
			ip = null;
		}
		
		final static NetworkStateFromDns valueOfIp(String ip) {
			final NetworkStateFromDns nsfd;
			if(ip == null)nsfd = Unrest;
			else if(ip.equals("-1")){
				nsfd = Disabled;
				// The ip is stored on the shared enum constant, so getIp returns whatever address
				// any caller last set on that constant.
				nsfd.setIp(ip);
			}else{
				nsfd = Enabled;
				nsfd.setIp(ip);
			}
			return nsfd;
		}

		private void setIp(String ip) {
			this.ip = ip;
		}
		
		public final String getIp() {
			return ip;
		}
	}
	
}
