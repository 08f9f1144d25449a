/*
 * Asks for a file name inside a folder, which starts as RoSql/data under external storage and can
 * be changed by tapping the header. OK rejects a blank name. Otherwise it joins the trimmed name
 * to the current folder, hands the result on only for the export caller, and closes in every case.
 */
package com.soltenex.android.rosql;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Chooses a file name under <external storage>/RoSql/data. With "Load" 4 (export from
 * StatActivity2) the path goes to StatActivity2.handler as Todo 4 with "FileName".
 */
public class FExplorer extends Activity {
	/**
	 * The folder dialog replaces this, so OK always joins the name to the folder chosen last.
	 */
	File dir;
	TextView header;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer);
		setTitle("RoSQL - Export");
		dir = new File(Environment.getExternalStorageDirectory(), "RoSql/data");
		// Creates the folder and any missing parents. An existing folder is left as it is.
		dir.mkdirs();
		header = (TextView) findViewById(R.id.HeaderFile);
		header.setText(dir.getAbsolutePath());
		final EditText name = (EditText) findViewById(R.id.doFile);
		// a tap on the folder lets the user type another one
		header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View promptsView = LayoutInflater.from(FExplorer.this).inflate(R.layout.prompts3, null);
				final EditText edir = (EditText) promptsView.findViewById(R.id.editTextDir);
				edir.setText(dir.getAbsolutePath());
				new AlertDialog.Builder(FExplorer.this).setTitle("Folder").setView(promptsView)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The typed text is taken as the path as it stands, and the folder
								// is created right away.
								dir = new File(edir.getText().toString());
								dir.mkdirs();
								header.setText(dir.getAbsolutePath());
							}
						}).setNegativeButton("Cancel", null).show();
			}
		});
		((Button) findViewById(R.id.mok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed first, so a name of only spaces counts as empty and the
				// activity stays open.
				if (name.getText().toString().trim().length() == 0) {
					Toast.makeText(FExplorer.this, "Please enter a file name", Toast.LENGTH_SHORT).show();
					return;
				}
				if (getIntent().getIntExtra("Load", 0) == 4) {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("Todo", 4);
					// For example, folder /sdcard/RoSql/data and name " out.csv " give
					// /sdcard/RoSql/data/out.csv.
					bundle.putString("FileName", new File(dir, name.getText().toString().trim()).getAbsolutePath());
					msg.setData(bundle);
					StatActivity2.handler.sendMessage(msg);
				}
				// Also reached when the Load extra is not 4; then no message is sent.
				finish();
			}
		});
	}
}
