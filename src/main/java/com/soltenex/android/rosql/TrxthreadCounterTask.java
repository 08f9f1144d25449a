/*
 * Timer tick that bumps Rosql.progressct and Rosql.counter, and posts message 1 to Rosql.mHandler
 * when counting is enabled and progress is shown or hidden.
 */
package com.soltenex.android.rosql;

import java.util.TimerTask;

class TrxthreadCounterTask extends TimerTask {
	final Rosql.trxthread trxthread;

	TrxthreadCounterTask(Rosql.trxthread parm) {
		trxthread = parm;
	}

	public void run() {
		Rosql.progressct++;
		Rosql.counter++;

		if (Rosql.mHandler != null
				&& (Rosql.pd != null || Rosql.hideprogress)
				&& Rosql.setcounter) {

			Rosql.mHandler.sendEmptyMessage(1);
		}
	}
}
