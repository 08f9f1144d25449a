/*
 * A single worker thread that carries out one request at a time. While mode is 0 it waits on its
 * own monitor; setMode stores a request and notifies it. run then connects or fetches, records
 * error and message, and sets mode back to 0, which the callers poll. Fetch builds the new result
 * in local lists and copies it into Rosql.connInstance and Rosql.typelist only on success, so a
 * failed statement leaves the previous result in place. stmt is set while a statement runs, so
 * SqlCancel can cancel it from another thread.
 */
package com.soltenex.android.rosql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection worker, on a thread of its own: setMode(1) connects to url, setMode(2) runs
 * Rosql.connInstance.sqltext into Rosql.connInstance and Rosql.typelist. getMode() stays at the
 * mode until the run has ended, then error and message tell how it went.
 */
public class SqlConn extends Thread {
	/**
	 * 0 is idle, 1 is connect, 2 is run the statement.
	 */
	private volatile int mode = 0;
	public volatile boolean error = false;
	public volatile String message = "";
	String url, user, pwd;
	private Connection con;
	private volatile Statement stmt;

	SqlConn() {
		setDaemon(true);
	}

	public synchronized boolean setMode(int mode) {
		// Refuses while a request is pending or running, and refuses a run when there is no
		// connection.
		if (this.mode != 0 || (mode == 2 && con == null))
			return false;
		this.mode = mode;
		// Wakes run from its wait(); calling notify requires the monitor, which this synchronized
		// method holds.
		notify();
		return true;
	}

	public int getMode() {
		return mode;
	}

	// cancels the running statement
	public void SqlCancel() {
		// Read once into a local, because Fetch may set stmt to null at the same time.
		Statement s = stmt;
		try {
			if (s != null)
				s.cancel();
		} catch (SQLException e) {
		}
	}

	public void run() {
		while (true) {
			synchronized (this) {
				while (mode == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			error = false;
			message = "";
			try {
				if (mode == 1) {
					if (con != null)
						con.close();
					// Cleared before connecting, so a failed connect leaves no connection and
					// later setMode(2) calls are refused.
					con = null;
					con = DriverManager.getConnection(url, user, pwd);
				} else
					Fetch();
			} catch (Exception e) {
				error = true;
				// May be null for an exception that has no message.
				message = e.getMessage();
			}
			// Set last: mode is volatile, so a caller that reads 0 also sees the error and message
			// written above.
			mode = 0;
		}
	}

	private void Fetch() throws SQLException {
		ArrayList<String> cells = new ArrayList<String>();
		ArrayList<Boolean> numericCols = new ArrayList<Boolean>();
		List<List<String>> clobs = new ArrayList<List<String>>();
		List<List<SqlData.Blob>> blobs = new ArrayList<List<SqlData.Blob>>();
		Statement st = con.createStatement();
		stmt = st;
		try {
			if (!st.execute(Rosql.connInstance.sqltext)) {
				message = st.getUpdateCount() + " row(s) processed";
			} else {
				ResultSet rs = st.getResultSet();
				ResultSetMetaData md = rs.getMetaData();
				int columnCount = md.getColumnCount();
				// The first entry is the column count, including the index column; for example, 3
				// columns with numindex give "4".
				cells.add(String.valueOf(Rosql.numindex ? columnCount + 1 : columnCount));
				if (Rosql.numindex) {
					cells.add("#");
					numericCols.add(true);
				}
				for (int i = 1; i <= columnCount; i++) {
					cells.add(md.getColumnLabel(i));
					// Numeric SQL types mark the column true in typelist; every other type marks
					// it false.
					switch (md.getColumnType(i)) {
					case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
					case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
						numericCols.add(true);
						break;
					default:
						numericCols.add(false);
					}
				}
				// r is the 1-based record number used in the placeholder texts.
				for (int r = 1; rs.next(); r++) {
					List<String> rowClobs = new ArrayList<String>();
					List<SqlData.Blob> rowBlobs = new ArrayList<SqlData.Blob>();
					clobs.add(rowClobs);
					blobs.add(rowBlobs);
					if (Rosql.numindex)
						cells.add(String.valueOf(r));
					for (int i = 1; i <= columnCount; i++) {
						// TEXT and BLOB in every size; the driver gives TEXT as VARCHAR
						String typeName = md.getColumnTypeName(i);
						// The suffix test covers every BLOB size type, such as TINYBLOB or
						// LONGBLOB.
						if (typeName.endsWith("BLOB")) {
							byte[] v = rs.getBytes(i);
							// The placeholder gives the record and the index the value gets in
							// rowBlobs; for example, the second non-null BLOB in record 3 reads
							// "3/1". A null value gives an empty cell and no entry.
							cells.add(v == null ? "" : "<BLOB Image> " + r + "/" + rowBlobs.size());
							if (v != null)
								rowBlobs.add(new SqlData.Blob(v));
						} else if (typeName.endsWith("TEXT")) {
							String v = rs.getString(i);
							cells.add(v == null ? "" : "<CLOB String> " + r + "/" + rowClobs.size());
							if (v != null)
								rowClobs.add(v);
						} else {
							String v = rs.getString(i);
							cells.add(v == null ? "" : v);
						}
					}
				}
				rs.close();
			}
		} finally {
			// Cleared before closing, so SqlCancel does not reach a closed statement.
			stmt = null;
			st.close();
		}
		// the old result stays until this one is complete
		Rosql.connInstance.list.clear();
		Rosql.connInstance.list.addAll(cells);
		Rosql.connInstance.clist.clear();
		Rosql.connInstance.clist.addAll(clobs);
		Rosql.connInstance.ilist.clear();
		Rosql.connInstance.ilist.addAll(blobs);
		Rosql.typelist.clear();
		Rosql.typelist.addAll(numericCols);
	}
}
