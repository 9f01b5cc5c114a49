/*
 * Declares no members; only adds a Result type parameter to IApplicationClient.
 */
package com.arellomobile.android.anlibsupport.network;

import com.arellomobile.android.anlibsupport.app.IApplicationClient;

public interface AnLibLoader<Result> extends IApplicationClient
{
}
