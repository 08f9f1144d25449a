/*
 * Drives the Rosql app under Robolectric against a live MariaDB server. setUp rebuilds table rs8,
 * fills in and confirms the connection dialog, then opens the result screen for select * through
 * open. Rosql and StatActivity keep settings and flags in static fields, so setUp resets them
 * before each test and some tests change them to steer later screens. Helpers read the shown state
 * back from views: cell, row and column walk the fixed pane tbfix and the main pane tblin, page
 * reads the footer, and menu, option, prompt and press work popups and dialogs. Queries finish
 * asynchronously and are awaited with waitFor.
 */
package com.soltenex.android.rosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The result screens opened from Rosql on table rs8 of the local MariaDB: 45 rows of id, amt
 * (1: 100.0, 2: 9.5, 3: NULL, else id), name ("even"/"odd", 3: NULL, 5: "Oddball"), note (TEXT:
 * 1 long, 2 short) and pic (BLOB in row 1). Pages hold 20 rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
	/**
	 * The database server must be reachable at this URL with user and password rosql for any test
	 * to run.
	 */
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/rosqltest";
	/**
	 * 6000 characters ending in y, longer than the 5000 the preview shows, so a cut preview and a
	 * full copy can be told apart.
	 */
	static final String LONG = new String(new char[5999]).replace('\0', 'x') + "y";
	Rosql rosql;
	StatActivity sa;

	@Before
	public void setUp() throws Exception {
		// statics that a previous test may have changed
		Rosql.VLines = "20";
		// Tests such as the picker and back tests set these statics, which outlive each test, so
		// they go back to 20 lines and size 14 here.
		Rosql.rtextsize = "14";
		Rosql.rsdonotask = false;
		StatActivity.filteron = StatActivity.filteracc = StatActivity.a2started = false;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3 by 2 PNG stored in row 1's pic column; the cell test checks its width of 3 once
		// displayed.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		try (Connection c = DriverManager.getConnection(URL, "rosql", "rosql")) {
			c.createStatement().execute("drop table if exists rs8");
			// The table is dropped and refilled each time, since the refresh tests insert and
			// delete rows.
			c.createStatement().execute("create table rs8 (id int, amt decimal(5,1), name varchar(10), note text, pic blob)");
			PreparedStatement ps = c.prepareStatement("insert into rs8 values (?, ?, ?, ?, ?)");
			for (int r = 1; r <= 45; r++) {
				ps.setInt(1, r);
				// amt is bound as text or null; row 3 is null and rows 1 and 2 differ from id, so
				// numeric sorting has a null, a fraction and a large value to place.
				ps.setObject(2, r == 1 ? "100.0" : r == 2 ? "9.5" : r == 3 ? null : r + ".0");
				ps.setString(3, r == 3 ? null : r == 5 ? "Oddball" : r % 2 == 0 ? "even" : "odd");
				// Only rows 1 and 2 have a note, so only they show a CLOB marker.
				ps.setString(4, r == 1 ? LONG : r == 2 ? "short note" : null);
				ps.setBytes(5, r == 1 ? png.toByteArray() : null);
				ps.execute();
			}
		}
		rosql = Robolectric.buildActivity(Rosql.class).setup().get();
		String[] values = { "127.0.0.1", "3306", "rosqltest", "rosql", "rosql" };
		int[] ids = { R.id.editTextDialogIP, R.id.editTextDialogPort, R.id.editTextDialogDB,
				R.id.editTextDialogUserInput1, R.id.editTextDialogUserInput2 };
		for (int i = 0; i < ids.length; i++)
			((EditText) rosql.dialogcon.findViewById(ids[i])).setText(values[i]);
		// Confirming the dialog starts the connection; its toast is the sign it finished, so open
		// is not called before then.
		rosql.dialogcon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		sa = open("select * from rs8");
	}

	// runs sql from Rosql's main screen and builds the result screen it starts
	StatActivity open(String sql) throws InterruptedException {
		((EditText) rosql.findViewById(R.id.editText1)).setText(sql);
		rosql.findViewById(R.id.m1).performClick();
		// Waits both for the started result activity and for Rosql.pd to be cleared, so no
		// progress dialog is still up when the screen is built.
		waitFor(() -> shadowOf(rosql).peekNextStartedActivity() != null && Rosql.pd == null);
		// The started intent is turned into a real StatActivity, since Robolectric does not launch
		// it on its own.
		return Robolectric.buildActivity(StatActivity.class, shadowOf(rosql).getNextStartedActivity()).setup().get();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so work
		// posted from the query thread runs.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop so a timeout fails with a message instead of going on
		// with stale views.
		assertTrue("timed out", done.getAsBoolean());
	}

	static void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the cell at row r (0 = header) and column c of a pane (R.id.tbfix or R.id.tblin)
	static TextView cell(Activity a, int pane, int r, int c) {
		// Each pane holds one child table whose row 0 is the header, so data row r is child r.
		ViewGroup table = (ViewGroup) ((ViewGroup) a.findViewById(pane)).getChildAt(0);
		return (TextView) ((ViewGroup) table.getChildAt(r)).getChildAt(c);
	}

	// row r of both panes as "cell|cell|..."
	static String row(Activity a, int r) {
		StringBuilder sb = new StringBuilder();
		// The fixed pane comes first, so the string starts with the index column, then the columns
		// of tblin.
		for (int pane : new int[] { R.id.tbfix, R.id.tblin })
			for (int c = 0; c < ((ViewGroup) cell(a, pane, r, 0).getParent()).getChildCount(); c++)
				sb.append(sb.length() > 0 ? "|" : "").append(cell(a, pane, r, c).getText());
		return sb.toString();
	}

	// column c of the main pane on this page, values joined by spaces
	static String column(Activity a, int c) {
		ViewGroup table = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tblin)).getChildAt(0);
		StringBuilder sb = new StringBuilder();
		// Starts at 1 to skip the header row.
		for (int r = 1; r < table.getChildCount(); r++)
			sb.append(r > 1 ? " " : "").append(cell(a, R.id.tblin, r, c).getText());
		return sb.toString();
	}

	// the footer without the time
	static String page(Activity a) {
		// Drops everything from " (" on, where the footer shows the query time.
		return ((TextView) a.findViewById(R.id.textBotton)).getText().toString().replaceAll(" \\(.*", "");
	}

	// taps a header, then an item of the column menu
	void header(int c, String item) {
		tap(cell(sa, R.id.tblin, 0, c));
		menu(item);
	}

	// taps the item with this caption in the custom menu shown
	static void menu(String caption) {
		// The column and options menus are popup windows holding a grid of rows of items; each
		// item is matched by its caption view.
		ViewGroup table = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int r = 0; r < table.getChildCount(); r++)
			for (int c = 0; c < ((ViewGroup) table.getChildAt(r)).getChildCount(); c++) {
				View v = ((ViewGroup) table.getChildAt(r)).getChildAt(c);
				if (((TextView) v.findViewById(R.id.custom_menu_item_caption)).getText().toString().equals(caption)) {
					tap(v);
					return;
				}
			}
		// A missing caption fails the test at once.
		throw new AssertionError("no menu item " + caption);
	}

	static void option(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(int button) {
		tap(dialog().getButton(button));
	}

	// types text into the filter or find dialog and presses its first button
	static void prompt(String text, boolean exact) {
		((EditText) dialog().findViewById(R.id.editTextDialogUserInput3)).setText(text);
		((CheckBox) dialog().findViewById(R.id.cbacc)).setChecked(exact);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static String clip(Activity a) {
		return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	// the EXTRA_TEXT of the ACTION_SEND inside the chooser an activity started
	static String shared(Activity a) {
		// Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	// answers the ACTION_CREATE_DOCUMENT the result screen started with a file, and reads it
	byte[] document() throws Exception {
		Intent create = shadowOf(sa).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		File f = File.createTempFile("rs8", ".out");
		// The temp file's URI is returned as the chosen document, so whatever the activity writes
		// to it can be read back.
		shadowOf(sa).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		return Files.readAllBytes(f.toPath());
	}

	static void swipe(View v, int dy) {
		// A move at y 300 then an up at 300 plus dy; a negative dy swipes upward, which the paging
		// test shows moves to the next page.
		v.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_MOVE, 10, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(1000, 1100, MotionEvent.ACTION_UP, 10, 300 + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pagesByButtonsAndSwipe() throws Exception {
		assertEquals("1-20 / 45", page(sa));
		// Row 1 reads index, id, amt, name, then markers for the CLOB note and the BLOB picture.
		assertEquals("1|1|100.0|odd|<CLOB String> 1/0|<BLOB Image> 1/0", row(sa, 1));
		// mplus goes forward one page of 20; mpluss goes to the last full page, 26-45, not to 41;
		// mminus goes back 20 from 26 to 6; mminuss returns to row 1.
		tap(sa.findViewById(R.id.mplus));
		assertEquals("21-40 / 45", page(sa));
		assertEquals("21|21|21.0|odd||", row(sa, 1));
		tap(sa.findViewById(R.id.mpluss));
		assertEquals("26-45 / 45", page(sa));
		assertEquals("45|45|45.0|odd||", row(sa, 20));
		tap(sa.findViewById(R.id.mminus));
		assertEquals("6-25 / 45", page(sa));
		tap(sa.findViewById(R.id.mminuss));
		assertEquals("1-20 / 45", page(sa));
		// Swiping up by 200 moves forward a page, swiping down moves back.
		swipe(cell(sa, R.id.tblin, 3, 2), -200);
		assertEquals("21-40 / 45", page(sa));
		swipe(cell(sa, R.id.tblin, 3, 2), 200);
		assertEquals("1-20 / 45", page(sa));
	}

	@Test
	public void sortsNumericColumnByValueAndRenumbers() throws Exception {
		header(1, "Sort Ascending");
		assertEquals("1-20 / 45", page(sa));
		// Ascending by value puts the null amt of id 3 first, then 9.5 of id 2 between 9 and 10,
		// so the order is numeric, not text.
		assertTrue(column(sa, 0).startsWith("3 4 5 6 7 8 9 2 10 11 "));
		assertTrue(column(sa, 1).startsWith(" 4.0 5.0 6.0 7.0 8.0 9.0 9.5 10.0 "));
		// The index column is renumbered after the sort: row 1 shows index 1 with id 3.
		assertEquals("1|3||||", row(sa, 1));
		assertEquals("8|2|9.5|even|<CLOB String> 2/0|", row(sa, 8));
		header(1, "Sort Descending");
		assertTrue(column(sa, 0).startsWith("1 45 44 43 "));
		assertEquals("1|1|100.0|odd|<CLOB String> 1/0|<BLOB Image> 1/0", row(sa, 1));
		tap(sa.findViewById(R.id.mpluss));
		// Descending puts 100.0 first and the null last, so the last row of the last page, index
		// 45, is id 3.
		assertEquals("45|3||||", row(sa, 20));
	}

	@Test
	public void filtersColumnByTextOrExactlyAndResets() throws Exception {
		header(2, "Set Filter");
		// Not exact and in any case, "ODD" matches "odd" and "Oddball": the 23 odd ids less id 3,
		// whose name is null, give 22 rows.
		prompt("ODD", false);
		assertTrue(((TextView) sa.findViewById(R.id.textBotton)).getText().toString().startsWith("1-20 / 22 (ODD/"));
		// An active filter turns the footer and the filtered header red; Reset Filter sets the
		// footer back to black.
		assertEquals(Color.RED, ((TextView) sa.findViewById(R.id.textBotton)).getCurrentTextColor());
		assertEquals(Color.RED, cell(sa, R.id.tblin, 0, 2).getCurrentTextColor());
		assertTrue(column(sa, 0).startsWith("1 5 7 9 "));
		assertTrue(row(sa, 2).startsWith("2|5|5.0|Oddball|"));
		header(2, "Set Filter");
		// Exact matching drops "Oddball" of id 5, leaving 21.
		prompt("odd", true);
		assertTrue(page(sa).startsWith("1-20 / 21"));
		assertTrue(column(sa, 0).startsWith("1 7 9 "));
		header(2, "Reset Filter");
		assertEquals("1-20 / 45", page(sa));
		assertEquals(Color.BLACK, ((TextView) sa.findViewById(R.id.textBotton)).getCurrentTextColor());
	}

	@Test
	public void filterWithNoMatchKeepsEveryRow() throws Exception {
		header(2, "Set Filter");
		prompt("zzz", false);
		assertEquals("Nothing found for filtering !", ShadowToast.getTextOfLatestToast());
		assertEquals("1-20 / 45", page(sa));
		// With no match the filter is not applied at all and filteron stays false.
		assertFalse(StatActivity.filteron);
	}

	@Test
	public void fixesColumnsUpToTappedHeader() throws Exception {
		// Fixing at tblin column 2, name, moves id, amt and name into tbfix beside the index, so
		// tbfix has 4 columns and tblin starts at note, while row still reads the same.
		header(2, "Fix Column");
		assertEquals(4, ((ViewGroup) cell(sa, R.id.tbfix, 0, 0).getParent()).getChildCount());
		assertEquals("note", cell(sa, R.id.tblin, 0, 0).getText().toString());
		assertEquals("#|id|amt|name|note|pic", row(sa, 0));
		assertEquals("2|2|9.5|even|<CLOB String> 2/0|", row(sa, 2));
		// Reset Fix, from any header, leaves only the index column fixed.
		header(0, "Reset Fix");
		assertEquals(1, ((ViewGroup) cell(sa, R.id.tbfix, 0, 0).getParent()).getChildCount());
		assertEquals("id", cell(sa, R.id.tblin, 0, 0).getText().toString());
	}

	@Test
	public void findJumpsToMatchAndGoesOn() throws Exception {
		option(sa, R.id.menu_find);
		// Not exact, "4.0" first matches amt of record 4, and the screen pages to start there.
		prompt("4.0", false);
		assertEquals("4-23 / 45", page(sa));
		assertEquals("-> found in field amt <--\n\n4.0\n\n", ((EditText) dialog().findViewById(R.id.s2)).getText().toString());
		assertEquals("\n-> found in record 4 <--", ((TextView) dialog().findViewById(R.id.s1)).getText().toString());
		// The positive button searches on after that record; the next match is 14.0 in record 14,
		// which contains "4.0".
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("14-33 / 45", page(sa));
	}

	@Test
	public void findPastTheLastRecordReturnsToFirstPage() throws Exception {
		tap(sa.findViewById(R.id.mpluss));
		option(sa, R.id.menu_find);
		// The search starts at the first record shown on the current page.
		assertEquals("Start at Record: 26", ((TextView) dialog().findViewById(R.id.s1)).getText().toString());
		prompt("44", false);
		// Record 44 matches, and the page starts there even though only two rows remain.
		assertEquals("44-45 / 45", page(sa));
		assertEquals("-> found in field # <--\n\n44\n\n-> found in field id <--\n\n44\n\n-> found in field amt <--\n\n44.0\n\n",
				((EditText) dialog().findViewById(R.id.s2)).getText().toString());
		// Searching on finds nothing more, so the screen toasts and goes back to the first page.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("nothing found or end reached", ShadowToast.getTextOfLatestToast());
		assertEquals("1-20 / 45", page(sa));
	}

	@Test
	public void indexCellOpensRowDetail() throws Exception {
		// Set before the tap, so the row detail shows 3 fields per page: its 5 fields give 1-3
		// then 4-5.
		Rosql.VLines = "3";
		tap(cell(sa, R.id.tbfix, 2, 0));
		Intent i = shadowOf(sa).getNextStartedActivity();
		assertEquals(StatActivity2.class.getName(), i.getComponent().getClassName());
		StatActivity2 sa2 = Robolectric.buildActivity(StatActivity2.class, i).setup().get();
		// The detail shows one field per row, name then value, under a header naming the row.
		assertEquals(" |Row 2", row(sa2, 0));
		assertEquals("id|2", row(sa2, 1));
		assertEquals("name|even", row(sa2, 3));
		assertEquals("1-3 / 5", page(sa2));
		tap(sa2.findViewById(R.id.mplus));
		assertEquals("4-5 / 5", page(sa2));
		assertEquals("pic|", row(sa2, 2));
		option(sa2, R.id.menu_menu_s);
		menu("Copy page");
		// Copy page takes only the current page, header plus note and pic; Share below takes all
		// five fields.
		assertEquals(" \tRow 2\nnote\t<CLOB String> 2/0\npic\t", clip(sa2));
		option(sa2, R.id.menu_menu_s);
		menu("Share");
		assertEquals(" \tRow 2\nid\t2\namt\t9.5\nname\teven\nnote\t<CLOB String> 2/0\npic\t", shared(sa2));
		tap(sa2.findViewById(R.id.mminuss));
		option(sa2, R.id.menu_find);
		// After mminuss returns to field 1, finding "even" pages to field 3, name.
		prompt("even", false);
		assertEquals("3-5 / 5", page(sa2));
		back(sa2);
		assertTrue(sa2.isFinishing());
		// Leaving the detail clears StatActivity.a2started.
		assertFalse(StatActivity.a2started);
	}

	@Test
	public void rowDetailFindExactMatchesOnlyWholeFields() throws Exception {
		tap(cell(sa, R.id.tbfix, 2, 0));
		StatActivity2 sa2 = Robolectric.buildActivity(StatActivity2.class, shadowOf(sa).getNextStartedActivity()).setup().get();
		option(sa2, R.id.menu_find);
		// Exact "9" does not match 9.5, so a toast says nothing was found and the page stays;
		// "9.5" then jumps to field 2, amt.
		prompt("9", true);
		assertEquals("nothing found or end reached", ShadowToast.getTextOfLatestToast());
		assertEquals("1-5 / 5", page(sa2));
		option(sa2, R.id.menu_find);
		prompt("9.5", true);
		assertEquals("2-5 / 5", page(sa2));
	}

	@Test
	public void cellShowsValueTextOrImageToCopyShareOrSave() throws Exception {
		// Tapping a cell opens its value; plain text becomes the dialog message, and the neutral
		// button copies it.
		tap(cell(sa, R.id.tblin, 1, 2));
		assertEquals("odd", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("odd", clip(sa));
		tap(cell(sa, R.id.tblin, 1, 3));
		assertEquals("Field Info Preview (max. 5000 character)", shadowOf(dialog()).getTitle().toString());
		// The preview is cut to 5000 characters, but copy and share use the full 6000-character
		// value.
		assertEquals(LONG.substring(0, 5000), ((EditText) dialog().findViewById(R.id.sx2)).getText().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(LONG, clip(sa));
		tap(cell(sa, R.id.tblin, 1, 3));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(LONG, shared(sa));
		tap(cell(sa, R.id.tblin, 1, 4));
		ImageView image = (ImageView) dialog().findViewById(R.id.imageView1);
		assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		press(AlertDialog.BUTTON_NEGATIVE);
		// The negative button on the picture saves it; the file starts with FF D8, the JPEG start
		// marker, though a PNG was stored.
		byte[] jpeg = document();
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void exportsWholeResultToChosenDocumentAndRowThroughExplorer() throws Exception {
		option(sa, R.id.menu_exp);
		String[] lines = new String(document()).split("\n");
		// Header plus 45 rows, each field quoted and separated by semicolons; nulls become empty
		// quoted fields.
		assertEquals(46, lines.length);
		assertEquals("\"#\";\"id\";\"amt\";\"name\";\"note\";\"pic\"", lines[0]);
		assertEquals("\"3\";\"3\";\"\";\"\";\"\";\"\"", lines[3]);
		tap(cell(sa, R.id.tbfix, 2, 0));
		StatActivity2 sa2 = Robolectric.buildActivity(StatActivity2.class, shadowOf(sa).getNextStartedActivity()).setup().get();
		option(sa2, R.id.menu_exp);
		Intent i = shadowOf(sa2).getNextStartedActivity();
		// The detail export goes through FExplorer with Load set to 4; the file name typed there
		// lands in RoSql/data under external storage.
		assertEquals(4, i.getIntExtra("Load", 0));
		FExplorer fe = Robolectric.buildActivity(FExplorer.class, i).setup().get();
		((EditText) fe.findViewById(R.id.doFile)).setText("row2.csv");
		tap(fe.findViewById(R.id.mok));
		File f = new File(Environment.getExternalStorageDirectory(), "RoSql/data/row2.csv");
		assertEquals("\" \";\"Row 2\"\n\"id\";\"2\"\n\"amt\";\"9.5\"\n\"name\";\"even\"\n\"note\";\"<CLOB String> 2/0\"\n\"pic\";\"\"",
				new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void copiesPageAndAllTabSeparated() throws Exception {
		tap(sa.findViewById(R.id.mplus));
		option(sa, R.id.menu_menu_s);
		menu("Copy page");
		// The -1 limit keeps trailing empty fields and lines, so the counts include every row:
		// header plus 20 for the page, header plus 45 for all.
		String[] lines = clip(sa).split("\n", -1);
		assertEquals(21, lines.length);
		assertEquals("#\tid\tamt\tname\tnote\tpic", lines[0]);
		assertEquals("21\t21\t21.0\todd\t\t", lines[1]);
		assertEquals("40\t40\t40.0\teven\t\t", lines[20]);
		option(sa, R.id.menu_menu_s);
		menu("Copy all");
		lines = clip(sa).split("\n", -1);
		assertEquals(46, lines.length);
		assertEquals("#\tid\tamt\tname\tnote\tpic", lines[0]);
		assertEquals("2\t2\t9.5\teven\t<CLOB String> 2/0\t", lines[2]);
	}

	@Test
	public void sharesResultUnlessTooBig() throws Exception {
		option(sa, R.id.menu_menu_s);
		menu("Share");
		String text = shared(sa);
		assertEquals(46, text.split("\n").length);
		assertTrue(text.startsWith("#\tid\tamt\tname\tnote\tpic\n1\t1\t100.0\todd\t"));
		// 45 rows of 6000 characters each is too much to share: a toast, and no chooser is
		// started.
		StatActivity big = open("select repeat('x', 6000) x from rs8");
		option(big, R.id.menu_menu_s);
		menu("Share");
		assertEquals("result set is to big to share - please use export", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(big).getNextStartedActivity());
	}

	@Test
	public void pickerChangesSizeAndLinesOnSamePage() throws Exception {
		// Close Menu only closes the column menu, so the options menu can open later.
		header(0, "Close Menu");
		tap(sa.findViewById(R.id.mplus));
		// Line- 5 takes 20 lines to 15 and keeps the page start at 21, giving 21-35; Line+ 2 then
		// gives 17 lines and 21-37.
		pick("Line-", 5);
		assertEquals("21-35 / 45", page(sa));
		assertEquals("id", cell(sa, R.id.tblin, 0, 0).getText().toString());
		assertEquals("15", Rosql.VLines);
		pick("Line+", 2);
		assertEquals("21-37 / 45", page(sa));
		// Size+ 4 takes 14 to 18; text size is in scaled pixels, hence the scaledDensity factor.
		pick("Size+", 4);
		assertEquals("21-37 / 45", page(sa));
		assertEquals("18", Rosql.rtextsize);
		float px = sa.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(18 * px, cell(sa, R.id.tblin, 1, 0).getTextSize(), 0.01);
		pick("Size-", 6);
		assertEquals(12 * px, cell(sa, R.id.tblin, 1, 0).getTextSize(), 0.01);
		assertEquals("21|21|21.0|odd||", row(sa, 1));
		// a step past a limit stops at it
		pick("Size-", 10);
		assertEquals("6", Rosql.rtextsize);
		for (int i = 0; i < 4; i++)
			pick("Size+", 10);
		assertEquals("39", Rosql.rtextsize);
	}

	void pick(String item, int value) {
		option(sa, R.id.menu_menu_s);
		menu(item);
		((NumberPicker) dialog().findViewById(R.id.npick1)).setValue(value);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void refreshReloadsFromFirstRowAndFiltersAgain() throws Exception {
		header(2, "Set Filter");
		prompt("even", true);
		header(1, "Sort Descending");
		tap(sa.findViewById(R.id.mplus));
		// Exact "even" leaves the 22 even ids, so the second page is 21-22.
		assertEquals("21-22 / 22", page(sa));
		try (Connection c = DriverManager.getConnection(URL, "rosql", "rosql")) {
			c.createStatement().execute("insert into rs8 (id, name) values (46, 'even')");
		}
		// Tapping the footer reruns the query from the first row and applies the filter again, so
		// new row 46 counts and 23 match; the descending sort is not kept, as row 1 is id 2.
		tap(sa.findViewById(R.id.textBotton));
		assertEquals("1-20 / 23", page(sa));
		assertEquals("1|2|9.5|even|<CLOB String> 2/0|", row(sa, 1));
		header(2, "Reset Filter");
		assertEquals("1-20 / 46", page(sa));
		option(sa, R.id.menu_menu_s);
		menu("Refresh");
		// The menu Refresh gives the same unfiltered count.
		assertEquals("1-20 / 46", page(sa));
	}

	@Test
	public void refreshWithNoRowsSaysSoAndPagingWorksAfterTheNextRefresh() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "rosql", "rosql")) {
			c.createStatement().execute("delete from rs8");
			tap(sa.findViewById(R.id.textBotton));
			// An empty result shows 0-0 / 0.
			assertEquals("0-0 / 0", page(sa));
			// seq_1_to_25 is MariaDB's sequence table of 1 to 25, giving 25 rows with only id set.
			c.createStatement().execute("insert into rs8 (id) select seq from seq_1_to_25");
		}
		tap(sa.findViewById(R.id.textBotton));
		assertEquals("1-20 / 25", page(sa));
		tap(sa.findViewById(R.id.mplus));
		assertEquals("21-25 / 25", page(sa));
	}

	@Test
	public void cancelEndsRunningStatementAndFooterShowsTime() throws Exception {
		((EditText) rosql.findViewById(R.id.editText1)).setText("select sleep(30) s");
		rosql.findViewById(R.id.m1).performClick();
		// The statement counts as running once pd is up and counter has reached 5.
		waitFor(() -> Rosql.pd != null && Rosql.counter >= 5);
		// Clears the connection toast so the wait below sees only the new one.
		ShadowToast.reset();
		// The negative button is clicked on the main thread through Rosql.mHandler.
		Rosql.mHandler.post(() -> Rosql.pd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("interrupted"));
		assertTrue(Rosql.counter < 100);
		StatActivity s = open("select sleep(1) s");
		String foot = ((TextView) s.findViewById(R.id.textBotton)).getText().toString();
		// A one-second sleep must show a time from 0.5 to 2.9 seconds in the footer after the 1-1
		// / 1 range.
		assertTrue(foot, foot.matches("1-1 / 1 \\(([12]\\.\\d|0\\.[5-9])s\\)"));
	}

	@Test
	public void backClosesMenuThenAsksToLeave() throws Exception {
		option(sa, R.id.menu_menu_s);
		// The first back only closes the open menu; the second asks to leave.
		back(sa);
		assertFalse(StatActivity.mMenu.isShowing());
		assertFalse(sa.isFinishing());
		back(sa);
		assertEquals("Leave ResultSet ?", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(sa.isFinishing());
		// With rsdonotask set, one back leaves without asking.
		Rosql.rsdonotask = true;
		StatActivity s = open("select * from rs8");
		back(s);
		assertTrue(s.isFinishing());
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sortKeepsEqualValuesInOrderAndEmptyFirst() throws Exception {
		header(2, "Sort Ascending");
		// Nulls sort first and equal names keep id order: null id 3, then the evens 2, 4, 6 and
		// on.
		assertTrue(column(sa, 0).startsWith("3 2 4 6 8 10 "));
		header(2, "Sort Descending");
		// Descending, "Oddball" of id 5 comes before "odd", then the odd ids in order; the null is
		// last.
		assertTrue(column(sa, 0).startsWith("5 1 7 9 11 "));
		tap(sa.findViewById(R.id.mpluss));
		assertTrue(column(sa, 0).endsWith(" 40 42 44 3"));
	}

	@Test
	public void pagingStopsAtBothEnds() throws Exception {
		// mminus on the first page stays there; mplus stops at 41-45 and stays when pressed again,
		// and mminus from 41 goes back to 21.
		tap(sa.findViewById(R.id.mminus));
		assertEquals("1-20 / 45", page(sa));
		tap(sa.findViewById(R.id.mplus));
		tap(sa.findViewById(R.id.mplus));
		assertEquals("41-45 / 45", page(sa));
		tap(sa.findViewById(R.id.mplus));
		assertEquals("41-45 / 45", page(sa));
		assertEquals("41|41|41.0|odd||", row(sa, 1));
		tap(sa.findViewById(R.id.mminus));
		assertEquals("21-40 / 45", page(sa));
	}
}
