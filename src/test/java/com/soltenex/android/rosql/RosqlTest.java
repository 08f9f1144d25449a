package com.soltenex.android.rosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Rosql against the local MariaDB: connect, run, & substitution, saved connections, errors. */
@RunWith(RobolectricTestRunner.class)
public class RosqlTest {
	/**
	 * The activity under test, rebuilt by setUp before every test.
	 */
	Rosql rosql;

	@Before
	public void setUp() throws Exception {
		// A 2x2 RGB PNG goes into row 1's blob, so the result shows an image cell and ilist later
		// holds an image of width 2.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Dropping and recreating t gives every test the same three rows, whatever earlier tests
		// changed.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/rosqltest", "rosql", "rosql")) {
			c.createStatement().execute("drop table if exists t");
			c.createStatement().execute("create table t (id int, amount decimal(8,2), name varchar(20), note text, pic blob)");
			PreparedStatement ps = c.prepareStatement("insert into t values (?, ?, ?, ?, ?)");
			// Row 2 has null amount and pic, and row 3 has null note and pic; these nulls become
			// the empty cells asserted in selectOpensResultWithEveryRow.
			Object[][] rows = { { 1, "12.50", "alpha", "first note", png.toByteArray() },
					{ 2, null, "beta", "second note", null }, { 10, "-3.25", "gamma", null, null } };
			for (Object[] r : rows) {
				// JDBC parameters are 1-based, hence i + 1.
				for (int i = 0; i < r.length; i++)
					ps.setObject(i + 1, r[i]);
				ps.execute();
			}
		}
		rosql = Robolectric.buildActivity(Rosql.class).setup().get();
	}

	/**
	 * Polls at most 500 times at 20 ms, about 10 s. Idling the main looper each round lets posted
	 * work such as toasts, activity starts and dialog dismissal run.
	 */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Rechecks after the loop, so an expired wait fails with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	void connect(Rosql r, String pwd) throws InterruptedException {
		// The values are in the same order as ids: host, port, database, user, password.
		String[] values = { "127.0.0.1", "3306", "rosqltest", "rosql", pwd };
		int[] ids = { R.id.editTextDialogIP, R.id.editTextDialogPort, R.id.editTextDialogDB,
				R.id.editTextDialogUserInput1, R.id.editTextDialogUserInput2 };
		for (int i = 0; i < ids.length; i++)
			((EditText) r.dialogcon.findViewById(ids[i])).setText(values[i]);
		// Both a good and a failed login end in a toast, so the reset makes the wait see only the
		// toast from this click.
		ShadowToast.reset();
		r.dialogcon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	// runs sql from the main screen; returns the started StatActivity, or null after a toast
	StatActivity run(String sql) throws InterruptedException {
		((EditText) rosql.findViewById(R.id.editText1)).setText(sql);
		ShadowToast.reset();
		rosql.findViewById(R.id.m1).performClick();
		return result();
	}

	/**
	 * Waiting for Rosql.pd to be null as well keeps the next step from running while the progress
	 * dialog is still up. getNextStartedActivity consumes the intent, and null means only a toast
	 * came.
	 */
	StatActivity result() throws InterruptedException {
		// the wait dialog has gone too
		waitFor(() -> (ShadowToast.getLatestToast() != null || shadowOf(rosql).peekNextStartedActivity() != null) && Rosql.pd == null);
		Intent i = shadowOf(rosql).getNextStartedActivity();
		return i == null ? null : Robolectric.buildActivity(StatActivity.class, i).setup().get();
	}

	// each table row as "cell|cell|...", the fixed pane's cells first
	static List<String> rows(StatActivity sa) {
		// Each pane's table is its first child: the fixed pane holds the "#" row-number column and
		// the main pane holds the data columns, and both have the same row count.
		ViewGroup fix = (ViewGroup) ((ViewGroup) sa.findViewById(R.id.tbfix)).getChildAt(0);
		ViewGroup main = (ViewGroup) ((ViewGroup) sa.findViewById(R.id.tblin)).getChildAt(0);
		List<String> out = new ArrayList<String>();
		for (int r = 0; r < main.getChildCount(); r++) {
			StringBuilder sb = new StringBuilder();
			for (ViewGroup pane : new ViewGroup[] { fix, main })
				for (int c = 0; c < ((ViewGroup) pane.getChildAt(r)).getChildCount(); c++)
					sb.append(sb.length() > 0 ? "|" : "").append(((TextView) ((ViewGroup) pane.getChildAt(r)).getChildAt(c)).getText());
			out.add(sb.toString());
		}
		return out;
	}

	@Test
	public void selectOpensResultWithEveryRow() throws Exception {
		connect(rosql, "rosql");
		StatActivity sa = run("select * from t");
		assertNotNull(ShadowToast.getTextOfLatestToast(), sa);
		List<String> rows = rows(sa);
		assertEquals("#|id|amount|name|note|pic", rows.get(0));
		// The row number comes from the fixed pane. The note and pic cells show placeholders, and
		// their content sits in connInstance.clist and ilist, which the last two assertions check.
		assertEquals("1|1|12.50|alpha|<CLOB String> 1/0|<BLOB Image> 1/0", rows.get(1));
		assertEquals("2|2||beta|<CLOB String> 2/0|", rows.get(2));
		assertEquals("3|10|-3.25|gamma||", rows.get(3));
		assertEquals(4, rows.size());
		ViewGroup row1 = (ViewGroup) ((ViewGroup) ((ViewGroup) sa.findViewById(R.id.tblin)).getChildAt(0)).getChildAt(1);
		// Within a main row, children 0 and 1 are id and amount, numeric and right-aligned; child
		// 2, name, is left-aligned.
		assertEquals(Gravity.RIGHT, ((TextView) row1.getChildAt(1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Gravity.RIGHT, ((TextView) row1.getChildAt(0)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Gravity.LEFT, ((TextView) row1.getChildAt(2)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// The footer reads first-last / total, then elapsed seconds with one decimal, e.g. "1-3 /
		// 3 (0.2s)".
		assertTrue(((TextView) sa.findViewById(R.id.textBotton)).getText().toString().matches("1-3 / 3 \\(\\d+\\.\\ds\\)"));
		assertEquals("first note", Rosql.connInstance.clist.get(0).get(0));
		assertEquals(2, Rosql.connInstance.ilist.get(0).get(0).getImage().getWidth());
	}

	// runs sql from the main screen through parseSql, typing a value for each name asked, in order
	parseSql parse(String sql, String... values) {
		((EditText) rosql.findViewById(R.id.editText1)).setText(sql);
		// When the SQL holds &-names, clicking run starts parseSql instead of executing the SQL.
		rosql.findViewById(R.id.m1).performClick();
		Intent i = shadowOf(rosql).getNextStartedActivity();
		assertEquals(parseSql.class.getName(), i.getComponent().getClassName());
		parseSql ps = Robolectric.buildActivity(parseSql.class, i).setup().get();
		// Idling lets the list populate before its rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView names = (ListView) ps.findViewById(R.id.listViewStat1);
		// One list row per name asked, so the count must match the supplied values.
		assertEquals(values.length, names.getChildCount());
		for (int r = 0; r < values.length; r++)
			((EditText) names.getChildAt(r).findViewById(R.id.col2)).setText(values[r]);
		ShadowToast.reset();
		// The toast is reset first so that result() waits on what this confirmation produces.
		ps.findViewById(R.id.bpok).performClick();
		return ps;
	}

	@Test
	public void ampersandAsksThroughParseSql() throws Exception {
		connect(rosql, "rosql");
		parseSql ps = parse("select name from t where id=&id", "10");
		View row = ((ListView) ps.findViewById(R.id.listViewStat1)).getChildAt(0);
		// The prompt column shows the name with its ampersand.
		assertEquals("&id", ((TextView) row.findViewById(R.id.col1)).getText().toString());
		StatActivity sa = result();
		assertNotNull(ShadowToast.getTextOfLatestToast(), sa);
		assertEquals("1|gamma", rows(sa).get(1));
		assertTrue(((TextView) sa.findViewById(R.id.textBotton)).getText().toString().startsWith("1-1 / 1 ("));
		assertTrue(ps.isFinishing());
		// The recorded substitution is kept in Rosql.parselist, whose text must match exactly.
		assertEquals("[&id--1--10--End--]", Rosql.parselist.toString());
	}

	@Test
	public void ampersandNameIsReplacedOnlyWhereItEnds() throws Exception {
		connect(rosql, "rosql");
		// &n and &n2 are separate names, and &n is not replaced inside &n2. The ids 1 and 2 give a
		// header plus two rows, 3 in all.
		parse("select name from t where id = &n or id = &n2", "1", "2");
		assertEquals("select name from t where id = 1 or id = 2", Rosql.connInstance.sqltext);
		assertEquals(3, rows(result()).size());
	}

	@Test
	public void ampersandWithoutANameIsNotAsked() throws Exception {
		connect(rosql, "rosql");
		// "& " followed by a space is not a name, so only &id is asked and the quoted literal
		// passes through unchanged.
		parse("select name from t where id = &id or name = 'yam & bean'", "10");
		assertEquals("select name from t where id = 10 or name = 'yam & bean'", Rosql.connInstance.sqltext);
		assertEquals("1|gamma", rows(result()).get(1));
	}

	@Test
	public void savedConnectionFillsFieldsOnLongPress() throws Exception {
		connect(rosql, "rosql");
		// After a successful connect, SqlCondat holds user@host:port/db followed by --End--,
		// without the password.
		FileInputStream in = rosql.openFileInput("SqlCondat");
		assertEquals("rosql@127.0.0.1:3306/rosqltest--End--", new String(in.readAllBytes()));
		in.close();
		// A new activity reads the saved list into the dialog's spinner.
		Rosql second = Robolectric.buildActivity(Rosql.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View shown = ((Spinner) second.dialogcon.findViewById(R.id.editSpinner)).getSelectedView();
		TextView entry = (TextView) shown.findViewById(R.id.text2);
		assertEquals("rosql@127.0.0.1:3306/rosqltest", entry.getText().toString());
		// A long press copies the saved fields back. The password field stays empty because it was
		// never stored.
		entry.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("127.0.0.1", ((EditText) second.dialogcon.findViewById(R.id.editTextDialogIP)).getText().toString());
		assertEquals("3306", ((EditText) second.dialogcon.findViewById(R.id.editTextDialogPort)).getText().toString());
		assertEquals("rosqltest", ((EditText) second.dialogcon.findViewById(R.id.editTextDialogDB)).getText().toString());
		assertEquals("rosql", ((EditText) second.dialogcon.findViewById(R.id.editTextDialogUserInput1)).getText().toString());
		assertEquals("", ((EditText) second.dialogcon.findViewById(R.id.editTextDialogUserInput2)).getText().toString());
	}

	@Test
	public void wrongPasswordOrBadStatementShowsServerMessage() throws Exception {
		connect(rosql, "wrong");
		// The server's message reaches the toast, and the dialog stays open for another try.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Access denied for user 'rosql'"));
		assertTrue(rosql.dialogcon.isShowing());
		assertFalse(Rosql.mConn.setMode(2));
		connect(rosql, "rosql");
		// A failing statement returns null from run, leaves only a toast and keeps the activity
		// open.
		assertNull(run("select nosuchcol from t"));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Unknown column 'nosuchcol'"));
		assertFalse(rosql.isFinishing());
	}
}
