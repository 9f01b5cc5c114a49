/*
 * The owner asks getConnection for a class's connection and binds with it. When Android connects,
 * the Connection casts the binder to AnLibService.LocalBinder, stores the service under the
 * class's simple name and tells the listener. A disconnect undoes both steps. Connections are
 * keyed by class but services by simple name, so two service classes with the same simple name in
 * different packages share one service entry.
 */
package com.arellomobile.android.anlibsupport.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ServiceConnection per bound AnLibService class and the services connected through
 * them, keyed by their simple class name.
 */
class ServiceManager {

	interface ServiceManagerListener {
		void onServiceConnected(String className, AnLibService service);

		void onServiceDisconnected(String className);
	}

	private final ServiceManagerListener mListener;
	private final Map<Class<? extends AnLibService>, ServiceConnection> mConnections =
			new HashMap<Class<? extends AnLibService>, ServiceConnection>();
	private final Map<String, AnLibService> mServices = new HashMap<String, AnLibService>();

	ServiceManager(ServiceManagerListener listener) {
		mListener = listener;
	}

	/**
	 * Throws IllegalStateException unless the service is declared in the manifest.
	 */
	static void checkService(Context context, Class<? extends AnLibService> cls) {
		try {
			// The package manager lookup serves only as a presence test, and the returned info is
			// ignored.
			context.getPackageManager().getServiceInfo(new ComponentName(context, cls), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Service " + cls.getName() + " is not declared in AndroidManifest.xml", e);
		}
	}

	boolean hasConnection(Class<? extends AnLibService> cls) {
		return mConnections.containsKey(cls);
	}

	/**
	 * Creates the connection on first request.
	 */
	ServiceConnection getConnection(Class<? extends AnLibService> cls) {
		ServiceConnection connection = mConnections.get(cls);
		if (connection == null) {
			// The simple name is captured here and used as the service key in every later callback
			// of this connection.
			connection = new Connection(cls.getSimpleName());
			mConnections.put(cls, connection);
		}
		return connection;
	}

	/**
	 * Forgets the connection and its service; no disconnect is reported.
	 */
	void removeConnection(Class<? extends AnLibService> cls) {
		mConnections.remove(cls);
		// The connection is keyed by class and the service by simple name, so each map is cleared
		// with its own key.
		mServices.remove(cls.getSimpleName());
	}

	AnLibService getService(String className) {
		return mServices.get(className);
	}

	AnLibService getService(Class<? extends AnLibService> cls) {
		return mServices.get(cls.getSimpleName());
	}

	/**
	 * A copy, so callers may bind or unbind while iterating.
	 */
	Collection<AnLibService> getAllServices() {
		return new ArrayList<AnLibService>(mServices.values());
	}

	private class Connection implements ServiceConnection {
		private final String mClassName;

		Connection(String className) {
			mClassName = className;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires a binder from an AnLibService's LocalBinder. Any other binder
			// throws ClassCastException.
			final AnLibService service = ((AnLibService.LocalBinder) binder).getService();
			mServices.put(mClassName, service);
			mListener.onServiceConnected(mClassName, service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the service's process goes away. The connection stays in
			// mConnections and can connect again later.
			mServices.remove(mClassName);
			mListener.onServiceDisconnected(mClassName);
		}
	}
}
