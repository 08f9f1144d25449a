package com.soltenex.android.rosql;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Launcher: connects through the connect dialog, runs the SQL text and opens the result. Holds the
 * settings and state that the result screens, parseSql and SListAdapter read.
 */
public class Rosql extends Activity {
	/**
	 * Set to the Rosql instance created last; the handlers and WaitFor use it for toasts and
	 * intents.
	 */
	public static Context maincontext;
	public static Handler handler, handler2;
	// handler of the running trxthread, null while no wait dialog runs
	public static volatile Handler mHandler;
	public static ProgressDialog pd;
	public static boolean hideprogress = false;
	public static volatile boolean setcounter = false;
	// statement time in tenths of a second
	public static volatile int counter = 0;
	public static int progressct = 0;

	public static SqlConn mConn;
	public static SqlData connInstance = new SqlData();
	public static ArrayList<Boolean> typelist = new ArrayList<Boolean>();
	public static ArrayList<String> parselist = new ArrayList<String>();
	public static String spinnersearch = "";
	public static String FileOuttext = "";
	public static int FileOuttype = 0;

	public static String HLines = "9";
	public static String VLines = "20";
	public static String rtextsize = "14";
	public static boolean LineCalc = false;
	public static boolean numindex = true;
	public static boolean fingerscroll = true;
	public static boolean fontmono = false;
	public static boolean rsdonotask = false;
	public static boolean nlsseuse = false;
	public static String nls_sessionformat = ".,";
	public static String ft = ";";
	public static String fb = "\"";
	public static int BColor = Color.WHITE;
	public static int TColor = Color.BLACK;
	public static int FColor = Color.LTGRAY;
	public static int FColorT = Color.BLACK;
	public static int CMargin = 1;

	// saved connections as "user@host:port/db", without password
	ArrayList<String> conlist = new ArrayList<String>();
	SListAdapter conadapter;
	AlertDialog dialogcon;
	EditText ehost, eport, edb, euser, epwd, esql;
	String conntext = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		maincontext = this;
		setTitle("RoSQL");
		HLines = getPreferences(MODE_PRIVATE).getString("HLines", HLines);
		VLines = getPreferences(MODE_PRIVATE).getString("VLines", VLines);
		rtextsize = getPreferences(MODE_PRIVATE).getString("rtextsize", rtextsize);
		parselist = ReadList("SqlParsedat");
		// ReadList keeps the 7-character "--End--" marker on each entry, so it is cut off here;
		// for example, "ann@dbhost:3306/shop--End--" becomes "ann@dbhost:3306/shop".
		for (String s : ReadList("SqlCondat"))
			conlist.add(s.substring(0, s.length() - 7));
		// mConn is static, so a recreated activity reuses the running worker instead of starting
		// another thread.
		if (mConn == null) {
			mConn = new SqlConn();
			mConn.start();
		}
		esql = (EditText) findViewById(R.id.editText1);

		// Both handlers are replaced on each onCreate, so messages go to the newest instance.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// 8: keep the settings for the next start
				if (msg.getData().getInt("Todo") == 8)
					getPreferences(MODE_PRIVATE).edit().putString("HLines", HLines)
							.putString("VLines", VLines).putString("rtextsize", rtextsize).apply();
			}
		};
		handler2 = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.getData().getInt("Todo")) {
				case 1: // connect ended
					Connected();
					break;
				case 4: // parseSql has substituted the &names
					RunSql();
					parseSql.handler.sendEmptyMessage(0);
					break;
				case 5: // statement ended
					EndWaitText();
					setcounter = false;
					// A statement without a result set leaves list empty, so its "n row(s)
					// processed" message also shows as a toast instead of opening the result.
					if (mConn.error || connInstance.list.isEmpty())
						Toast.makeText(maincontext, mConn.message, Toast.LENGTH_LONG).show();
					else
						startActivity(new Intent(maincontext, StatActivity.class));
					break;
				case 11: // long press on a saved connection
					FillCon(spinnersearch);
					break;
				}
			}
		};

		((Button) findViewById(R.id.m1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connInstance.sqltext = esql.getText().toString();
				if (connInstance.sqltext.contains("&"))
					startActivity(new Intent(maincontext, parseSql.class));
				else
					RunSql();
			}
		});
		ShowConnect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_con)
			ShowConnect();
		return super.onOptionsItemSelected(item);
	}

	void ShowConnect() {
		// Built once and reused; the field references stay set for FillCon.
		if (dialogcon == null) {
			View v = LayoutInflater.from(this).inflate(R.layout.dialogcon, null);
			ehost = (EditText) v.findViewById(R.id.editTextDialogIP);
			eport = (EditText) v.findViewById(R.id.editTextDialogPort);
			edb = (EditText) v.findViewById(R.id.editTextDialogDB);
			euser = (EditText) v.findViewById(R.id.editTextDialogUserInput1);
			epwd = (EditText) v.findViewById(R.id.editTextDialogUserInput2);
			conadapter = new SListAdapter(this, R.layout.spinnerlayoutsmall, R.id.text2, conlist);
			((Spinner) v.findViewById(R.id.editSpinner)).setAdapter(conadapter);
			dialogcon = new AlertDialog.Builder(this).setTitle("Connect").setView(v)
					.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Has the same form as the saved entries that FillCon takes apart. The
							// password is not part of it, so it is never written to the file.
							conntext = euser.getText() + "@" + ehost.getText() + ":" + eport.getText() + "/" + edb.getText();
							mConn.url = "jdbc:mariadb://" + ehost.getText() + ":" + eport.getText() + "/" + edb.getText();
							mConn.user = euser.getText().toString();
							mConn.pwd = epwd.getText().toString();
							// Returns false while the worker is busy, and then no wait thread
							// starts.
							if (mConn.setMode(1))
								WaitFor(1, 1);
						}
					}).create();
		}
		dialogcon.show();
	}

	void Connected() {
		if (mConn.error) {
			Toast.makeText(this, mConn.message, Toast.LENGTH_LONG).show();
			// Opens the dialog again so the user can correct the fields and retry.
			dialogcon.show();
			return;
		}
		// A new connection goes to the top of the list. An entry already in the list is not added
		// twice, and the whole file is rewritten.
		if (!conlist.contains(conntext)) {
			conlist.add(0, conntext);
			WriteList("SqlCondat", conlist, "--End--");
			conadapter.notifyDataSetChanged();
		}
		Toast.makeText(this, "Connected: " + conntext, Toast.LENGTH_SHORT).show();
	}

	// fills the connect fields from the saved connection with this text
	void FillCon(String text) {
		if (!conlist.contains(text) || dialogcon == null)
			return;
		// The last @ splits off the user, so a user name may contain @; for example,
		// "ann@dbhost:3306/shop" gives ann, dbhost, 3306 and shop.
		int at = text.lastIndexOf("@");
		int slash = text.indexOf("/", at);
		// Takes the last colon before the slash, which separates the host from the port.
		int colon = text.lastIndexOf(":", slash);
		euser.setText(text.substring(0, at));
		ehost.setText(text.substring(at + 1, colon));
		eport.setText(text.substring(colon + 1, slash));
		edb.setText(text.substring(slash + 1));
	}

	void RunSql() {
		// Reset before the worker starts, so the wait text counts from zero.
		counter = 0;
		setcounter = true;
		// setMode(2) refuses when there is no connection or a request is still running.
		if (mConn.setMode(2)) {
			SetWaitText(this);
			WaitFor(2, 5);
		} else {
			setcounter = false;
			Toast.makeText(this, "Not connected or busy", Toast.LENGTH_LONG).show();
		}
	}

	// sends Todo to handler2 once the worker has left mode
	void WaitFor(final int mode, final int todo) {
		new Thread() {
			public void run() {
				// Polls every 10 ms. It works because the worker sets mode back to 0 only after
				// error and message are set.
				while (mConn.getMode() == mode) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("Todo", todo);
				msg.setData(bundle);
				handler2.sendMessage(msg);
			}
		}.start();
	}

	// entries of a private file, each ending in "--End--"
	ArrayList<String> ReadList(String file) {
		ArrayList<String> l = new ArrayList<String>();
		try {
			FileInputStream fis = openFileInput(file);
			// Decodes with the platform default charset. A missing file throws, and the catch
			// below then returns an empty list.
			String s = new String(fis.readAllBytes());
			fis.close();
			// Each entry runs up to and including the next marker, and text after the last marker
			// is dropped; for example, "a--End--b--End--" gives "a--End--" and "b--End--".
			for (int p = 0, e; (e = s.indexOf("--End--", p)) >= 0; p = e + 7)
				l.add(s.substring(p, e + 7));
		} catch (Exception e) {
		}
		return l;
	}

	void WriteList(String file, ArrayList<String> l, String end) {
		try {
			// Replaces the whole file. Write errors are ignored.
			FileOutputStream foso = openFileOutput(file, Context.MODE_PRIVATE);
			for (String s : l)
				foso.write((s + end).getBytes());
			foso.close();
		} catch (Exception e) {
		}
	}

	// shows the wait dialog over tx
	public static void SetWaitText(Context tx) {
		// Only one wait dialog runs at a time; a second call returns while one is active.
		if (mHandler != null)
			return;
		trxthread t = new trxthread(tx);
		t.start();
		try {
			// Waits up to 1 s until the thread has set mHandler, so an EndWaitText that follows
			// finds the handler.
			t.ready.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	// ends the wait dialog; callable from any thread
	public static void EndWaitText() {
		// Takes the handler and clears it before sending, so a second call sends nothing, and
		// SetWaitText can start a new dialog afterwards.
		Handler h = mHandler;
		mHandler = null;
		if (h != null)
			h.sendEmptyMessage(2);
	}

	/**
	 * Wait dialog on a looper of its own: StatActivity.DoRefresh holds the UI thread while the
	 * statement runs, so only a dialog on another looper can draw and take Cancel.
	 */
	static class trxthread extends Thread {
		final Context tcontext;
		final CountDownLatch ready = new CountDownLatch(1);
		ProgressDialog tpd;
		Timer timer;

		trxthread(Context tx) {
			tcontext = tx;
			setDaemon(true);
		}

		public void run() {
			// The Handler and the dialog below are bound to this thread's looper, not the UI
			// thread's.
			Looper.prepare();
			timer = new Timer(true);
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						if (tpd != null)
							tpd.setMessage("Please wait. " + counter / 10 + "." + counter % 10 + "s");
					} else {
						timer.cancel();
						if (tpd != null)
							tpd.dismiss();
						// Clears the shared pd only if it still points at this dialog.
						if (pd == tpd)
							pd = null;
						// Quitting ends Looper.loop below, which ends the thread.
						Looper.myLooper().quit();
					}
				}
			};
			timer.schedule(new TrxthreadCounterTask(this), 100, 100);
			// Counted down before the dialog is built, so SetWaitText returns even when building
			// or showing the dialog fails.
			ready.countDown();
			try {
				tpd = new ProgressDialog(tcontext);
				tpd.setTitle("Processing...");
				tpd.setMessage("Please wait.");
				tpd.setCancelable(false);
				tpd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new TrxthreadCancelListener(this));
				tpd.setOnDismissListener(new TrxthreadDismissListener(this));
				pd = tpd;
				tpd.show();
			} catch (Exception e) {
				// A null tpd makes the message handler skip the text updates and the dismiss.
				tpd = null;
			}
			Looper.loop();
		}
	}
}
