/*
 * Callback contract: initNameDialog takes a name, and onStatusGot takes a status and whether it
 * changed.
 */
package com.beldenex.timemachine.audio.payment;

public interface PurchaseFragmentListener {

    void initNameDialog(final String name);

    void onStatusGot(final boolean status, final boolean statusChanged);
}
