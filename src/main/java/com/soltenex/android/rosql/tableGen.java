/*
 * Builds a spreadsheet-like TableLayout one row at a time and wires every cell TextView to shared
 * click and touch listeners that react according to the cell's background colour. The constructor
 * creates the single table and calls SetListener, so the listeners exist before addRow attaches
 * them; each addRow call appends to that same table and returns it. Colour #000000 marks header
 * cells and #000001 marks the numeric index column, and the listeners read these back to choose an
 * action. Header and index clicks, vertical swipes and image saving are handed to StatActivity
 * through static fields and handler messages; other cells open a detail dialog with Copy and
 * Share.
 */
package com.soltenex.android.rosql;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class tableGen extends Activity { // Klasse zur Tabellengenerierung, für Rosql und Statactivity

	ImageView image;
	/**
	 * Background colour of the last clicked cell, static and so shared by all instances; the
	 * dialog buttons use it to restore the cell after its temporary highlight.
	 */
	public static int bcol;
	public float mX;
	public float mY;
	/**
	 * Raw screen position where the current drag began and whether one is in progress; set on the
	 * first ACTION_MOVE and cleared on release, on a second pointer and on any other action.
	 */
	public boolean move = false;
	
	public static Bitmap saveBitmap;
	
	LayoutInflater li;
	View promptsView;
	Object listener;
	Object listener2;
	View.OnTouchListener listener_t;
	private AlertDialog alertDialog;

	private boolean rtab=false;
    private TableLayout layTable; //  table
    /**
     * One LayoutParams instance of each kind is reused for every row and cell, and addRow resets
     * their margins on each call.
     */
    private TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(); //rowParams
    private TableRow.LayoutParams colParams = new TableRow.LayoutParams(); // columnParams
    private final Context context;  // Context
    private int iColCount;

    public tableGen( Context context, boolean rtable) {
        super();
        this.context = context;
        rtab=rtable;
        // The one table that every addRow call appends to.
        layTable = new TableLayout(context);
        TableLayout.LayoutParams lptable = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
        layTable.setLayoutParams(lptable);
        layTable.setStretchAllColumns(false);
        layTable.setBackgroundColor(this.context.getResources().getColor(R.color.table_background));
        SetListener();
    }



	public void SetListener(){
		
		
		// Handles vertical swipes for paging. In every path it returns false, so the event is
		// never consumed and the click listener still fires.
		listener_t = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_MOVE:
					// remember where the move started
					if (!move) {
						mX = event.getRawX();
						mY = event.getRawY();
						move = true;
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					move = false;

					break;
				case MotionEvent.ACTION_UP:
					float x = event.getRawX();
					float y = event.getRawY();

					if (move) {
						move = false;

						// no vertical swipe on the index column
						if (((ColorDrawable) ((TextView) v).getBackground())
						        .getColor() == Color.parseColor("#000001"))
							break;

						// The swipe is only evaluated when event.getDownTime() exceeds 500.
						if (event.getDownTime() > 500) {
							int offsetx;
							int offsety;
							offsetx = Math.round(x - mX);// Offset X
							offsety = Math.round(y - mY);// Offset Y
							// Only magnitudes matter for deciding direction; the sign is taken
							// from y versus mY below. Example: start (100,300), end (120,500)
							// gives offsetx 20, offsety 200; 200 > 20+20, so it counts as
							// vertical, and y > mY sends 90.
							offsetx=Math.abs(offsetx);
							offsety=Math.abs(offsety);
							// mostly vertical swipe: tell the activity to page down (90) or up (91)
							if (offsety>offsetx+20) {
								Message msg = new Message();
								// Let's store some data in the Bundle
								Bundle bundle = new Bundle();
								if (y>mY)bundle.putInt("Todo", 90); else bundle.putInt("Todo", 91);
								msg.setData(bundle);
								// The context is compared by identity with each activity's stored
								// context, so the message reaches only the activity that built
								// this table.
								if (context == StatActivity.statcontext) StatActivity.handler.sendMessage(msg); 
								if (context == StatActivity2.statcontext) StatActivity2.handler.sendMessage(msg); 
								
							}
							
							
							return false;

						}

					}

					break;
				default:
					move = false;
				}

				return false;
			}
		};
		
		// Declared as Object and cast back to View.OnClickListener in addRow. Dispatches on the
		// clicked cell's background colour: index cell, header cell, or data cell.
		listener =   new View.OnClickListener() {
			@Override
		    public void onClick(final View v) {

				// Clicks are ignored while StatActivity's tMenu is showing.
				if (StatActivity.tMenu.isShowing()) return;
			// addRow gives every cell a plain colour background, which is what makes this
			// ColorDrawable cast hold.
			bcol=((ColorDrawable) ((TextView) v).getBackground()).getColor();
			final View vw=v;
			
			// index column
			if (bcol==Color.parseColor("#000001"))
			{
				// a2started blocks a second index click until StatActivity clears the flag.
				if (StatActivity.a2started)return;
					StatActivity.a2started=true;
				    try {
				    	// The index cell's text is its row number; text that does not parse as an
				    	// integer yields row 0.
				    	StatActivity.a2row=Integer.valueOf(((TextView) vw).getText().toString());
				    } catch (Exception e) {
				    	StatActivity.a2row=0;	
				    }
					
					Message msg = new Message();
					// Let's store some data in the Bundle
					Bundle bundle = new Bundle();
					bundle.putInt("Todo", 6);
					msg.setData(bundle);
					StatActivity.handler.sendMessage(msg);
				
			
			return;
			}
			
			// header cell
			if (bcol==Color.parseColor("#000000")){
				
				
				// Header clicks are also ignored while a2started is set.
				if (StatActivity.a2started)return; 

				((TextView) v).setBackgroundColor(Color.parseColor("#0099cc"));
				
				// The header's view id, its text (stored as the sort value) and the view itself go
				// into StatActivity's statics before dotMenu is called, which reads them.
				StatActivity.fixid= ((TextView) vw).getId();
				StatActivity.sort=((TextView) vw).getText().toString();
				StatActivity.tview=v;
				StatActivity.dotMenu();
				return;
				}
			
			// create alert dialog
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	        ((TextView) v).setBackgroundColor(Color.parseColor("#0099cc"));
	    // set title
	        alertDialogBuilder.setTitle("Field Info");
	        // Image cells carry a reference like "<BLOB Image> 3/7". The text from two characters
	        // after '>' up to the first '/' is a 1-based outer index, and the text after '/' is
	        // the inner index. For that text, pos1=11 and pos2=14, so a="3" and b="7", which
	        // selects ilist.get(2).get(7).
	        if(((TextView) v).getText().toString().startsWith("<BLOB Image")){
	        	LayoutInflater li=LayoutInflater.from(context);
	            View promptsView = li.inflate(R.layout.dialogimage, null);
	             alertDialogBuilder.setView(promptsView);
	             
	             image=(ImageView) promptsView.findViewById(R.id.imageView1);
	             int pos1=((TextView) v).getText().toString().indexOf(">");
	             int pos2=((TextView) v).getText().toString().indexOf("/");
	             int pos3=((TextView) v).getText().toString().length();
	             String a=((TextView) v).getText().toString().substring(pos1+2,pos2);
	             String b=((TextView) v).getText().toString().substring(pos2+1,pos3);
	           
	             image.setImageBitmap(Rosql.connInstance.ilist.get(Integer.parseInt(a)-1).get(Integer.parseInt(b)).getImage());
	             
	        }else
	        	if(((TextView) v).getText().toString().startsWith("<CLOB String")||((TextView) v).getText().toString().startsWith("<LONG String")){
	        		LayoutInflater li=LayoutInflater.from(context);
		            View promptsView = li.inflate(R.layout.prompts4, null);
		            EditText s2=(EditText) promptsView.findViewById(R.id.sx2);
		            
		             alertDialogBuilder.setView(promptsView);
		             int pos1=((TextView) v).getText().toString().indexOf(">");
		             int pos2=((TextView) v).getText().toString().indexOf("/");
		             int pos3=((TextView) v).getText().toString().length();
		             String a=((TextView) v).getText().toString().substring(pos1+2,pos2);
		             String b=((TextView) v).getText().toString().substring(pos2+1,pos3);
		             
		             int maxlen =  Rosql.connInstance.clist.get(Integer.parseInt(a)-1).get(Integer.parseInt(b)).length();
		             if (maxlen > 5000) maxlen = 5000;
		             s2.setText( Rosql.connInstance.clist.get(Integer.parseInt(a)-1).get(Integer.parseInt(b)).substring(0, maxlen));
			    	 // The title also switches when a value is exactly 5000 characters long,
			    	 // because only the capped length is tested.
			    	 if (maxlen == 5000 ) {
			    	 alertDialogBuilder.setTitle("Field Info Preview (max. 5000 character)");    
			    	 }
			    	}
			    	else{
			    		// Any other cell simply shows its own text as the message.
			    		alertDialogBuilder.setMessage(((TextView) v).getText().toString());
			    	}
	        // set dialog message
	        alertDialogBuilder
	            .setCancelable(false)
	            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int id) {
	            	((TextView) v).setBackgroundColor(bcol);
	                    dialog.cancel();
	                }
	              })
	            	.setNeutralButton("Copy",new DialogInterface.OnClickListener() {
	                    // Copy puts the full CLOB/LONG value from clist on the clipboard, not the
	                    // 5000-character preview; image cells only show a toast.
	                    public void onClick(DialogInterface dialog,int id) {
	    	            	 
	    	            	 // The clipboard service is taken from Rosql.maincontext, not from
	    	            	 // this table's context.
	    	            	 ClipboardManager clipboard = (ClipboardManager)Rosql.maincontext.getSystemService(Context.CLIPBOARD_SERVICE);
	    	            	 ClipData clip;
	    	                 if(((TextView) vw).getText().toString().startsWith("<BLOB Image")){
	    	                	 Toast.makeText(context, "can't copy image to clipboard", Toast.LENGTH_LONG).show();
	    	                 }
	    	                 else
	    	                	 if(((TextView) vw).getText().toString().startsWith("<CLOB String")||((TextView) vw).getText().toString().startsWith("<LONG String")){

	     	    	             int pos1=((TextView) vw).getText().toString().indexOf(">");
	     	    	             int pos2=((TextView) vw).getText().toString().indexOf("/");
	     	    	             int pos3=((TextView) vw).getText().toString().length();
	     	    	             String a=((TextView) vw).getText().toString().substring(pos1+2,pos2);
	     	    	             String b=((TextView) vw).getText().toString().substring(pos2+1,pos3);
	    	                	 clip = ClipData.newPlainText("Rosql-Data",Rosql.connInstance.clist.get(Integer.parseInt(a)-1).get(Integer.parseInt(b))); 
	    	                	 clipboard.setPrimaryClip(clip);
	    	                	 Toast.makeText(context, "Text copied to Clipboard", Toast.LENGTH_LONG).show();
	    	                 }else{
		                	 clip = ClipData.newPlainText("Rosql-Data",((TextView) vw).getText().toString()); 
		                	 clipboard.setPrimaryClip(clip);
		                	 Toast.makeText(context, "Text copied to Clipboard", Toast.LENGTH_LONG).show();
	    	                 }
    	                ((TextView) vw).setBackgroundColor(bcol);
	    	                }
	    	              }).setNegativeButton("Share (Text) or Save (Image)",new DialogInterface.OnClickListener() {
	    	                    public void onClick(DialogInterface dialog,int id) {
	    	                    	boolean ok=true;
	    	                    	 // share results
	    	                    	 
	    		                 Intent sharingIntent;
	    		                 
	    		                 if(((TextView) vw).getText().toString().startsWith("<BLOB Image")){
	    		                	 
	    		                	 	    	             int pos1=((TextView) vw).getText().toString().indexOf(">");
	    		                	 	    	             int pos2=((TextView) vw).getText().toString().indexOf("/");
	    		                	 	    	             int pos3=((TextView) vw).getText().toString().length();
	    		                	 	    	             String a=((TextView) vw).getText().toString().substring(pos1+2,pos2);
	    		                	 	    	             String b=((TextView) vw).getText().toString().substring(pos2+1,pos3);
	    		    	                                   saveBitmap=Rosql.connInstance.ilist.get(Integer.parseInt(a)-1).get(Integer.parseInt(b)).getImage();
	    				    	        		           Message msg = new Message();
	    				    						       Bundle bundle = new Bundle();
	    				    						       bundle.putInt("Todo", 10);
	    				    						       msg.setData(bundle);
	    				    						       StatActivity.handler.sendMessage(msg);
	    		                 }
	    		                 else{
	    		                	 sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			    		             sharingIntent.setType("text/plain");
	    		                if(((TextView) vw).getText().toString().startsWith("<CLOB String")||((TextView) vw).getText().toString().startsWith("<LONG String")){
	  	    	                   
	     	    	             int pos1=((TextView) vw).getText().toString().indexOf(">");
	     	    	             int pos2=((TextView) vw).getText().toString().indexOf("/");
	     	    	             int pos3=((TextView) vw).getText().toString().length();
	     	    	             String a=((TextView) vw).getText().toString().substring(pos1+2,pos2);
	     	    	             String b=((TextView) vw).getText().toString().substring(pos2+1,pos3);
	    	                     // Values longer than 250000 characters clear ok, so a toast
	    	                     // replaces the share chooser.
	    	                     if (Rosql.connInstance.clist.get(Integer.parseInt(a)-1).get(Integer.parseInt(b)).length()>250000)ok=false;else
	  	                         sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,Rosql.connInstance.clist.get(Integer.parseInt(a)-1).get(Integer.parseInt(b)));
	   
	    			              }else{
			    		             sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,((TextView) vw).getText().toString());
	    		                }
	    		                	  if (ok) context.startActivity(Intent.createChooser(sharingIntent, "share text")); else Toast.makeText(context, "content to big to share (max 250-500k) - please use copy/paste", Toast.LENGTH_LONG).show();
	    		                	 	    		                }
	    		                 ((TextView) vw).setBackgroundColor(bcol);
	    	                }
	    	              });

	        	// The dialog is kept in a field and rebuilt on every data-cell click.
	        	alertDialog = alertDialogBuilder.create();
	        
	        alertDialog.show();
	        
			}};
		
	}
	
	
    //Methode zum Zeilen (row) hinzufügen
    public TableLayout addRow(String[] sData,boolean header, int fix, String[] typelist) {
    
    	TableLayout layout=null;
    	Typeface tf=Typeface.create("monospace", Typeface.NORMAL);
   
   	 try{    
        TableRow tr = new TableRow(context);
        tr.setBackgroundColor(context.getResources().getColor(R.color.row_background));//Zellenfarbe
        // The bottom margin and right margin CMargin leave gaps between cells through which the
        // background shows as grid lines.
        rowParams.setMargins(0,0,0,1);//untere trennlinie
        colParams.setMargins(0,0,Rosql.CMargin,0);//rechte Trennlinie
        tr.setLayoutParams(rowParams);

        iColCount = sData.length; //Anzahl Spalten (cols)

        for( int iCol=0; iCol < iColCount; ++iCol ){
            TextView tvCol = new TextView(context);
            //************** einträge/cells ********************
            tvCol.setText(sData[iCol]);
            //************** einträge/cells ********************
            tvCol.setMaxLines(1);
            
            if (Rosql.fontmono) tvCol.setTypeface(tf);
            tvCol.setBackgroundColor(Rosql.BColor);//Zellenfarbe von Spalten
            tvCol.setTextColor(Rosql.TColor);
            tvCol.setPadding(5, 1, 5, 1);//Texte margins
          
            // The black set here is always overwritten below, by FColorT or TColor. White survives
            // only on header cells and on the index cell, where the index is column 0, inside the
            // fixed range, with numindex on.
            if (header || (iCol==0 && iCol<fix && Rosql.numindex))tvCol.setTextColor(Color.parseColor("#ffffff")); else tvCol.setTextColor(Color.parseColor("#000000"));
            tvCol.setLayoutParams(colParams);
            // Right-aligns a column when this is not an rtable and its typelist entry is the
            // string "true". typelist must then have an entry for every column.
            if (rtab==false && typelist.length>0 && typelist[iCol].toString().equals("true")){
            	tvCol.setGravity(Gravity.RIGHT);
            }
            if(header)
            {
            	// Header cells get the #000000 marker the click listener tests for. The filtered
            	// column's header is drawn red while filtering is on.
            	tvCol.setBackgroundColor(Color.parseColor("#000000"));
            	
            	if (tvCol.getText().toString().equals(StatActivity.filter_column)&& StatActivity.filteron)tvCol.setTextColor(Color.RED);
            	}
           else{//fixed columns
            	if (iCol<fix)
            	{
            		if (iCol==0 && Rosql.numindex){
                		// The #000001 marker looks almost black but is a distinct value, so both
                		// listeners can tell index cells apart from header cells.
                		tvCol.setBackgroundColor(Color.parseColor("#000001"));
            		}
                	else
            		{
            		// Fixed columns other than the index use the fixed-column colours FColor and
            		// FColorT.
            		tvCol.setBackgroundColor(Rosql.FColor);
            	    tvCol.setTextColor(Rosql.FColorT);
            		}
            		
            	}//or/else normal columns
            	else{
            		
            	tvCol.setBackgroundColor(Rosql.BColor);//Zellenfarbe von Spalten
                tvCol.setTextColor(Rosql.TColor);
            	}
            	
            }
            
            
            
            // Text size comes from StatActivity.rowtextsize whichever activity builds the table.
            tvCol.setTextSize(StatActivity.rowtextsize);

            tr.addView(tvCol);

            tvCol.setOnClickListener((View.OnClickListener) listener); 

           // Swipe paging is attached only when Rosql.fingerscroll is on, and it reads the same
           // colour markers set above.
           if (Rosql.fingerscroll)tvCol.setOnTouchListener(listener_t);


        }//next column if available
        layTable.addView(tr);
        layout=layTable; 

        } catch (Exception e) {
        }
   	 return layout;
    }
    
     
    
}
