/*
 * Immutable: the constructor fixes all three parts, and there are only getters afterwards.
 */
package com.arellomobile.android.anlibsupport.app;

/**
 * An event of a service: the simple class name of its service, the action code and the data.
 */
public class ServiceEvent {
	private final String mServiceName;
	private final int mAction;
	private final Object mData;

	public ServiceEvent(String serviceName, int action, Object data) {
		mServiceName = serviceName;
		mAction = action;
		mData = data;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public int getAction() {
		return mAction;
	}

	public Object getData() {
		return mData;
	}
}
