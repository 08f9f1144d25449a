/*
 * Dialog button handler that asks the shared Rosql.mConn connection to cancel its running SQL,
 * whichever button was clicked.
 */
package com.soltenex.android.rosql;

import android.content.DialogInterface;

class TrxthreadCancelListener implements DialogInterface.OnClickListener {
	final Rosql.trxthread trxthread;

	TrxthreadCancelListener(Rosql.trxthread parm) {
			trxthread = parm;
	}

	public void onClick(DialogInterface dialog, int which) {
		Rosql.mConn.SqlCancel();
	}
}
