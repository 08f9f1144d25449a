/*
 * Dialog dismiss listener tied to a trxthread; its onDismiss takes no action.
 */
package com.soltenex.android.rosql;

import android.content.DialogInterface;

class TrxthreadDismissListener implements DialogInterface.OnDismissListener {
	final Rosql.trxthread trxthread;

	TrxthreadDismissListener(Rosql.trxthread parm) {
		trxthread = parm;
	}

	public void onDismiss(DialogInterface pd) {
	}

}
