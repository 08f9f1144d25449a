/*
 * Shows a query result from StatActivity.slist as a paged table. Element 0 of the list holds the
 * column count, the next colcount elements hold the column names, and each later group of colcount
 * elements is one record. onCreate reads the count, points start at the first data cell and calls
 * CreateRow, which sizes the pinned (xrow) and scrolling (mrow) cell arrays so MakeTable can draw
 * a header plus up to acount records. Buttons, drags, the static handler and the search dialog
 * move start and redraw. FWrite turns the page or whole list into text for clipboard, sharing or
 * file export.
 */
package com.soltenex.android.rosql;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class StatActivity2 extends Activity implements CustomMenu.OnMenuItemSelectedListener {
    /**
     * Ids of CustomMenuItem entries; MenuItemSelectedEvent switches on them, and 91 to 94 are the
     * ids given to the column menu built in loadtMenuItems.
     */
    public static final int MENU_ITEM_1 = 1;
    public static final int MENU_ITEM_2 = 2;
    public static final int MENU_ITEM_3 = 3;
    public static final int MENU_ITEM_4 = 4;
    public static final int MENU_ITEM_5 = 5;
    public static final int MENU_ITEM_6 = 6;
    public static final int MENU_ITEM_7 = 7;
    public static final int MENU_ITEM_8 = 8;
    public static final int MENU_ITEM_9 = 9;
	public static final int MENU_ITEM_10 = 10;	
	public static final int MENU_ITEM_11 = 11;	
	public static final int MENU_ITEM_12 = 12;	
    public static final int MENU_ITEM_91 = 91;	
    public static final int MENU_ITEM_92 = 92;
    public static final int MENU_ITEM_93 = 93;
    public static final int MENU_ITEM_94 = 94;
	/**
	 * Static so that the static dotMenu can reach tMenu; each onCreate replaces both menus.
	 */
	public static CustomMenu mMenu;
	public static CustomMenu tMenu;
	
	/**
	 * Row text size in sp; MENU_ITEM_1 and MENU_ITEM_2 keep it between 6 and 39 and mirror it into
	 * Rosql.rtextsize.
	 */
	public static int rowtextsize=14;
	/**
	 * Number of leading columns drawn in the separate fixed table lix; CreateRow always sets it to
	 * 1, so the first column stays put while the others scroll.
	 */
	public static int fix = 0;
	public static String fixcol="";
	public static int fixid = 0;
	public static float rowh = 1;
	/**
	 * Size of slist, counting the count element at index 0 and the header cells.
	 */
	int asize;
	
    TextView sinfo0;
    EditText s2;
    TextView s1;
    View promptsView;
    LayoutInflater li;    
    public ScrollView vfull1;
    public HorizontalScrollView vfull0;
    public HorizontalScrollView vfull3;
    public View vfull2;
    /**
     * Cells per record, parsed from slist element 0.
     */
    int colcount = 0;	
	int i;
	int j;	
	TextView btext;	
	boolean found;
	EditText vs;
	View.OnTouchListener listener_t;
	tableGen table;
	tableGen tablx;
	String [] mrow;
	String [] mtype;
	String [] xrow;
	String [] xtype;
    public static Handler handler;
    String stext="";
    String etext="";
    String expfile="";
    /**
     * Records per page; GetLineCount sets it from the orientation setting or the font-based
     * estimate, and MakeTable stops after this many.
     */
    int acount=100;    
    /**
     * Records drawn by the last MakeTable call; subtracting pagecount*colcount from start returns
     * to the first cell of the current page.
     */
    int pagecount=0;    
    /**
     * Set while MakeTable builds rows; the paging buttons and SetFixCol do nothing while it is
     * true.
     */
    boolean working=false;
    Button bexp;
    ImageButton bminus, bplus, bminuss, bpluss;
    String rsetsearch="";
    TableLayout ll;
    TableLayout lx;
    LinearLayout lin;
    LinearLayout lix;
    int cc;    
    String vs1="End";
    String vs2="";
    String vinfo0="";
    /**
     * tstart and tend are the first and last 1-based record numbers shown in the footer text.
     */
    int tstart=0;
    int tend=0;
    /**
     * 0-based record index where the next search begins; paging recomputes it as
     * (start-1)/colcount-1.
     */
    int sstart=0;
    public static Context statcontext;
    int ret=1;
    Menu mainmenu;    
    ArrayList<String> slist;
    private static View tid;    
	Display display;
	Point size;
    public float mX;
    public float mY;
    /**
     * Fallback page sizes kept when Rosql.HLines or Rosql.VLines isn't a number.
     */
    int hlines=9;
    int vlines=20;    
    public Context trxcon;
    private trxthread trx;
    /**
     * Marks that the first ACTION_MOVE of a drag has recorded mX and mY; ACTION_UP clears it.
     */
    public boolean move = false;
    public static View tview;
    public boolean waitrun = false;
    private HandlerExtension mHandler;
    /**
     * Index in slist of the next cell MakeTable will read; colcount+1 is the first data cell.
     */
    int start;
    boolean cret;
    int startsearch;
    private ProgressDialog pd = null;

	// Start HandlerExtension        
    private static final class HandlerExtension extends Handler {

        /**
         * Quits the looper of the thread the handler is bound to, which ends Looper.loop in
         * trxthread.run.
         */
        @Override
        public void handleMessage(Message msg) {
        	Looper.myLooper().quit();
        	return;
        }
    }
    // End HandlerExtension
 
    // Start trxthread
    private class trxthread extends Thread {
    	  
        /**
         * Prepares a looper on this thread, shows a non-cancelable indeterminate progress dialog
         * built on trxcon, then blocks in Looper.loop until xend posts to mHandler; trxcon must be
         * set before the thread starts.
         */
        @Override
    	public void run() {            
            Looper.prepare();
            if(pd == null)
        	{
        	    pd = new ProgressDialog(trxcon);
        	    pd.setTitle("Processing...");
        	    pd.setMessage("Please wait.");
        	    pd.setCancelable(false);
        	    pd.setIndeterminate(true);
        	}

            // Created after Looper.prepare so it binds to this thread's looper and its message
            // quits this loop.
            mHandler = new HandlerExtension();
        	pd.show();
        	waitrun=false;            
        	Looper.loop();
        }	
       
        /**
         * Dismisses and drops the dialog so the next run builds a fresh one, then sends the
         * message that stops the loop; it needs run to have created mHandler first.
         */
        public void xend()
	    {
           	if(pd != null)
        	{
        	    pd.dismiss();
        	}
        	pd = null;
        	mHandler.sendEmptyMessage(0);	  
	    }
    }    
    // End trxthread    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tableview);
        statcontext=this;
        setTitle("RoSQL - Row");
        // Uses the result list StatActivity already built, by shared static reference.
        slist=StatActivity.slist;
        
        RelativeLayout rlv1 = (RelativeLayout) findViewById(R.id.fullview);
        rlv1.setBackgroundColor(Rosql.BColor);
        
        // The main menu shows four items per line in portrait and eight in landscape.
        mMenu = new CustomMenu(this, this, getLayoutInflater());
        mMenu.setHideOnSelect(true);
        mMenu.setItemsPerLineInPortraitOrientation(4);
        mMenu.setItemsPerLineInLandscapeOrientation(8);
        loadMenuItems();        

        // The column menu is centred, sized to its content and later anchored on the tblin
        // container held in tid.
        tMenu = new CustomMenu(this, this, getLayoutInflater());
        tMenu.setHideOnSelect(true);
        tMenu.setmgravity(Gravity.CENTER);
        tMenu.setmheight(LinearLayout.LayoutParams.WRAP_CONTENT);
        tMenu.setmwidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        tMenu.setmdisplaydivisor(3);        
        tMenu.setItemsPerLineInPortraitOrientation(1);
        tMenu.setItemsPerLineInLandscapeOrientation(2);
        tid=findViewById(R.id.tblin);         
        loadtMenuItems();
        // Clears pinned-column state left in the static fields by an earlier instance.
        fix=0;
        fixcol="";

		// A setting that isn't a number keeps the defaults of 9 landscape and 20 portrait lines.
		try {
			hlines=Integer.valueOf(Rosql.HLines);
		} catch (Exception e) {				}
		try {
			vlines=Integer.valueOf(Rosql.VLines);
		} catch (Exception e) {				}
        
        bminus = (ImageButton) findViewById(R.id.mminus);
        bplus = (ImageButton) findViewById(R.id.mplus);
        bminuss = (ImageButton) findViewById(R.id.mminuss);
        bpluss = (ImageButton) findViewById(R.id.mpluss);
        
        rowtextsize=Integer.valueOf(Rosql.rtextsize);
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
               int todo = msg.getData().getInt("Todo");
               expfile=msg.getData().getString("FileName");
               if (todo==4)DoWrite();
               if (todo==90)bminus.performClick();
               if (todo==91)bplus.performClick();
           };
        };        
        

        // Steps back one page: subtracting pagecount records returns start to the current page's
        // first cell, and acount more reaches the previous page. With colcount 3, acount 20 and
        // records 21 to 40 shown, start 124 becomes 124-(20+20)*3 = 4, the first record.
        bminus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (!working){
                    start=start-(acount+pagecount)*colcount;
                    sstart=(start-1)/colcount-1;
                    // Going before the first record clamps to it and clears the search position
                    // and footer prefix.
                    if (start<colcount+1) 
                    	{start=colcount+1;sstart=0;stext="";}
                    SetTable();
        		}
            }
        });
        
        bplus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// start already points at the record after the page, so redrawing continues from
        		// there; the check needs at least one full record left, e.g. colcount 3 and asize
        		// 19 allow start up to 16, the first cell of record 5.
        		if (!working){
            		sstart=(start-1)/colcount-1;
                    if (start<asize-colcount+1) 
                    	SetTable();
	            }
            }
        });
        
        // Jumps to the first record and resets the search position.
        bminuss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (!working){
                    start=colcount+1;sstart=0;stext="";
                    SetTable();
            	}
            }
        });

        // Shows the last acount records: asize 19, colcount 3 and acount 2 give start 19-6 = 13,
        // the first cell of record 4, so records 4 and 5 appear; fewer records than acount clamp
        // to the first. Unlike the other buttons it doesn't check working.
        bpluss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                start=asize-(acount*colcount);
                if (start<colcount+1) 
                	start=colcount+1;
                
                sstart=(start-1)/colcount-1;
                SetTable();
            }
        });    
        
        asize = slist.size();
        btext = ((TextView) findViewById(R.id.textBotton));
        lin = (LinearLayout) findViewById(R.id.tblin);
        lix = (LinearLayout) findViewById(R.id.tbfix);        
	    // Runs before any drawing so acount reflects the screen and settings.
	    GetLineCount(rowtextsize);
        String countText = slist.get(0).toString();
        // Element 0 of slist holds the column count as text.
        colcount = Integer.valueOf(countText);
        // The first data cell comes right after header cells 1 to colcount.
        start=colcount+1;
        startsearch=start;
        sstart=0;
        // Builds listener_t, which the block below attaches; it must run first or null would be
        // attached.
        SetListener();

        // With finger scrolling on, both horizontal scroll views, the vertical one and the outer
        // layout share one listener, so a vertical drag anywhere pages the table.
        if (Rosql.fingerscroll)
       	{
            vfull0=(HorizontalScrollView) findViewById(R.id.table);
            vfull0.setOnTouchListener(listener_t);
            vfull3=(HorizontalScrollView) findViewById(R.id.tablefix);
            vfull3.setOnTouchListener(listener_t);                  
            vfull1=(ScrollView)findViewById(R.id.table1);
            vfull1.setOnTouchListener(listener_t);
            vfull2=findViewById(R.id.fullview);
            vfull2.setOnTouchListener(listener_t);
	    }
        
        CreateRow();

	}
	
	/**
	 * Toggles the column menu anchored on tid; being static, it relies on tMenu and tid set by
	 * onCreate.
	 */
	public static void dotMenu() {
		if (tMenu.isShowing()) {
			tMenu.hide();	
		} else {
			tMenu.show(tid);
		}
	}	
	
    /**
     * Builds the column menu with ids 91 to 94; items are set only while the menu is hidden, and a
     * failure from setMenuItems is shown in an alert with the exception message.
     */
    private void loadtMenuItems() {
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
        CustomMenuItem cmi = new CustomMenuItem();
        cmi.setCaption("Fix Column");
        cmi.setImageResourceId(R.drawable.barrow);        
        cmi.setId(MENU_ITEM_91);
        menuItems.add(cmi);         
        CustomMenuItem cmi1 = new CustomMenuItem();
        cmi1.setCaption("Reset Fix Column");
        cmi1.setImageResourceId(R.drawable.barrow);         
        cmi1.setId(MENU_ITEM_92);        
        menuItems.add(cmi1);
        CustomMenuItem cmi2 = new CustomMenuItem();
        cmi2.setCaption("Sort Column");
        cmi2.setImageResourceId(R.drawable.barrow);         
        cmi2.setId(MENU_ITEM_93);        
        menuItems.add(cmi2);
        CustomMenuItem cmi3 = new CustomMenuItem();
        cmi3.setCaption("Close Menu");
        cmi3.setImageResourceId(R.drawable.barrow);         
        cmi3.setId(MENU_ITEM_94);        
        menuItems.add(cmi3);
        if (!tMenu.isShowing()) {
            try {
				tMenu.setMenuItems(menuItems);
			} catch (Exception e) {	            
		        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
		        alert.setTitle("Egads!");
		        alert.setMessage(e.getMessage());
		        alert.show();
			}
        }	
    } 
	
    /**
     * Builds the main menu: copy page (6), copy all (7) and share (8), with the same hidden-only
     * rule and error alert as the column menu.
     */
    private void loadMenuItems() {
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
        CustomMenuItem cmi = new CustomMenuItem();
        cmi = new CustomMenuItem();
        cmi.setCaption("Copy page");
        cmi.setImageResourceId(R.drawable.bcopy);
        cmi.setId(MENU_ITEM_6);
        menuItems.add(cmi);   
        cmi = new CustomMenuItem();               
        cmi.setCaption("Copy all");
        cmi.setImageResourceId(R.drawable.bcopy);
        cmi.setId(MENU_ITEM_7);
        menuItems.add(cmi);   
        cmi = new CustomMenuItem();               
        cmi.setCaption("Share");
        cmi.setImageResourceId(R.drawable.bshare);
        cmi.setId(MENU_ITEM_8);
        menuItems.add(cmi);           
        if (!mMenu.isShowing()) {
            try {
				mMenu.setMenuItems(menuItems);
			} catch (Exception e) {	            
		        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
		        alert.setTitle("Egads!");
		        alert.setMessage(e.getMessage());
		        alert.show();
			}
        }
    } 
	
	private void doMenu() {
		if (mMenu.isShowing()) {
			mMenu.hide();	
		} else {
			mMenu.show(findViewById(R.id.custwidget1));
		}
	}
	
	/**
	 * Routes a CustomMenu selection by its item id.
	 */
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		int intTemp;
		switch (selection.getId()) {

		// Grows the text size up to 39, stores it, recomputes acount and redraws the current page
		// through SetFixCol.
		case (MENU_ITEM_1):
			ShowInfo();
			if (rowtextsize<39){ 
					rowtextsize+=1;
					Rosql.rtextsize=Integer.toString(rowtextsize);
					GetLineCount(rowtextsize);
					SetFixCol();
			}
			break;
		case (MENU_ITEM_2):
			ShowInfo();
			if (rowtextsize>6){ 
					rowtextsize-=1;
					Rosql.rtextsize=Integer.toString(rowtextsize);
					GetLineCount(rowtextsize);
					SetFixCol();
			}
			break;
		// Adds one line to the setting for the current orientation (landscape when width exceeds
		// height) and to acount, then redraws the current page.
		case (MENU_ITEM_3):
			if (size.x > size.y){
				intTemp=Integer.valueOf(Rosql.HLines);
				intTemp+=1;
				Rosql.HLines = Integer.toString(intTemp);
			}
			else
			{
				intTemp=Integer.valueOf(Rosql.VLines);
				intTemp+=1;
				Rosql.VLines = Integer.toString(intTemp);	
			}					
			acount+=1;
			SetFixCol();
			break;
		case (MENU_ITEM_4):
			if (size.x > size.y){
				intTemp=Integer.valueOf(Rosql.HLines);
				intTemp-=1;
				Rosql.HLines = Integer.toString(intTemp);		
			}
			else	
			{
				intTemp=Integer.valueOf(Rosql.VLines);
				intTemp-=1;
				Rosql.VLines = Integer.toString(intTemp);			
			}
			acount-=1;
			SetFixCol();
			break;
		// Stores the text size and the current acount as the setting for the current orientation,
		// reparses both line settings, and asks Rosql to save its config through RWConfig.
		case (MENU_ITEM_5):
			Rosql.rtextsize=Integer.toString(rowtextsize);
			if (size.x > size.y)
				Rosql.HLines = Integer.toString(acount);
			else	
				Rosql.VLines = Integer.toString(acount);			
			
			try {
				hlines=Integer.valueOf(Rosql.HLines);
			} catch (Exception e) {				}
			try {
				vlines=Integer.valueOf(Rosql.VLines);
			} catch (Exception e) {				}
			RWConfig();
			Toast.makeText(getApplicationContext(), "Linecount and -size saved in settings", Toast.LENGTH_LONG).show();
			break;	
		// Copy page uses FWrite(2), copy all FWrite(1); the clipboard comes from
		// Rosql.maincontext.
		case (MENU_ITEM_6):
		case (MENU_ITEM_7):
			ClipboardManager clipboard = (ClipboardManager) Rosql.maincontext.getSystemService(Context.CLIPBOARD_SERVICE); 
			ClipData clip;
            if (selection.getId()==MENU_ITEM_6)
            	clip = ClipData.newPlainText("Rosql-Data", FWrite(2));
            else
            	clip = ClipData.newPlainText("Rosql-Data", FWrite(1));
			clipboard.setPrimaryClip(clip);
	        Toast.makeText(getApplicationContext(), "Data copied to Clipboard", Toast.LENGTH_SHORT).show();	            
			break;
		case (MENU_ITEM_8):
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = FWrite(1);
            // Text over 250000 characters isn't put in a share intent; the user is pointed to
            // export.
            if (shareBody.length()>250000){
    	        Toast.makeText(getApplicationContext(), "result set to big to share - please use export", Toast.LENGTH_SHORT).show();
            }else{
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share Result Set"));
            }
			break;
		// Forwards to the first and second options-menu entries as if chosen there.
		case (MENU_ITEM_9):
			onOptionsItemSelected(mainmenu.getItem(0));
			break;	
		case (MENU_ITEM_12):
			onOptionsItemSelected(mainmenu.getItem(1));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The menu key toggles mMenu and is consumed. Back first closes an open menu; otherwise it
	 * clears StatActivity.a2started and passes to super. Every other key is consumed with no
	 * action, since cret stays false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		cret=false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			doMenu();	
		} else if (keyCode ==  KeyEvent.KEYCODE_BACK) {
			if (mMenu.isShowing()) {
				mMenu.hide();				
				return true;
			} else {                        
            	StatActivity.a2started=false;
             	cret=true;
            }
        }
		if (cret) return super.onKeyDown(keyCode, event);
		else return true;
	}		
	
	/**
	 * The first ACTION_MOVE of a gesture records the raw position; on ACTION_UP a mostly vertical
	 * drag pages, a finger moving down (y grew) going back and moving up going forward. Returning
	 * false lets the scroll views still handle the events.
	 */
	public void SetListener() {
		listener_t = new  View.OnTouchListener() {	        
	        public boolean onTouch(View v, MotionEvent event) {
	        	int offsetx, offsety ;
	        	int action = event.getAction();	        	
				switch (action) {
		        	case MotionEvent.ACTION_MOVE:		
		        		if (!move){
				 	         mX =  event.getRawX();
				 	         mY = event.getRawY(); 
		        		     move=true;
		        		}
		            	break;
		        	case MotionEvent.ACTION_UP:	
		        		float x = event.getRawX();
		        	    float y = event.getRawY();
			        	if (move){
			        		move=false;
				        	if (event.getDownTime()>500){
			        		    offsetx= Math.round(x - mX);
				 		        offsety= Math.round( y - mY);
			 	        		offsetx = Math.abs(offsetx);
			 		        	offsety = Math.abs(offsety); 
				 		        // Example: a drag from (100,500) to (130,300) gives offsets 30 and
				 		        // 200, so it counts as vertical, and since y fell it calls bplus.
				 		        if (offsety>offsetx) {
					 		        if (y>mY)
					                    bminus.performClick();
			                    	else
					                    bplus.performClick();
			                    	
				 		        }			                    
			        		}
			        	}			               
		            	break;
	            }
	        return false;
	        }			
		
    	};
		
	}
    	  
	/**
	 * Picks hlines when width exceeds height and vlines otherwise, each from the Rosql settings
	 * when they parse; rowtextsize is re-read too, but the estimate below uses the fontsize
	 * argument.
	 */
	public void GetLineCount (int fontsize) {
		float dfont;
		float dsize;
		float dhead;
		display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
		try {
			hlines=Integer.valueOf(Rosql.HLines);
		} catch (Exception e) {				}
		try {
			vlines=Integer.valueOf(Rosql.VLines);
		} catch (Exception e) {				}
		try {
			rowtextsize=Integer.valueOf(Rosql.rtextsize);
		} catch (Exception e) {				}
		if (size.y < size.x) //Landscape
		      acount=hlines;
		else  //Portrait
			  acount=vlines;
		
			// estimate the line count from font size and screen height
			if (Rosql.LineCalc){
				// densityDpi multiplies both sides and cancels, so acount =
				// floor((heightPixels-85) / (1.75 * font size in px)). For a 1920 px height and 14
				// sp at scale 3 (42 px): 1835 / 73.5 = 24.97, giving 24 lines.
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
				dfont = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,fontsize,getResources().getDisplayMetrics())/100) * 175 * densityDpi;
				dsize = getResources().getDisplayMetrics().heightPixels * densityDpi - 85 * densityDpi;
				dhead=dsize/dfont;
				acount=(int) Math.floor(dhead);
			}
		}
		
    void ShowInfo(){
    	}

	/**
	 * Rewinds start to the current page's first cell and rebuilds the cell arrays, so the same
	 * page is redrawn after the text size or line count changes; skipped while working.
	 */
	public void SetFixCol(){
		if (!working){
            start=start-pagecount*colcount;
            if (start<colcount+1) 
            	{start=colcount+1;stext="";}
            CreateRow();
		}
	}
	
    /**
     * Splits each record into fix pinned cells (xrow) and colcount-fix scrolling cells (mrow),
     * with matching type arrays set to "false", all filled with blanks before drawing; a colcount
     * of 0 makes the mrow size negative.
     */
    void CreateRow() {    	
      	fix=1;
     	mrow=new String[colcount-fix];
       	xrow=new String[fix];
     	mtype=new String[colcount-fix];
       	xtype=new String[fix];
    	for (j=0;j<colcount-fix;j++)
         {mrow[j]=" ";mtype[j]="false";}
        for (j=0;j<fix;j++)
            {xrow[j]=" ";xtype[j]="false";}            
        SetTable();           
    }

    /**
     * Any exception from MakeTable is swallowed here.
     */
    void SetTable() {
         try {
             	MakeTable(statcontext);
		        } catch (Exception e) {		}
    }
    
    public void SetWaitText(Context tx) {
    }
    
    public void EndWaitText() {
    }
    
    /**
     * Each call starts fresh tableGen objects; header cells 1 to colcount go first into xrow for
     * the pinned column, the rest into mrow.
     */
    void MakeTable(Context contxt) {

		working=true;
        table=new tableGen(contxt,true);
		tablx=new tableGen(contxt,true);
        j=0;
        for (i=1;i<colcount+1;i++) {
			if (i<=fix)
				xrow[i-1]=slist.get(i).toString();
			else
				mrow[i-(fix+1)]=slist.get(i).toString();
        }
        // Each container is emptied before the new table is added, so it holds only the newest
        // one.
        try{
            lix.removeAllViews();
            if (fix>0) {
    	        lx=tablx.addRow(xrow,true,0,xtype);
                lix.addView(lx);
            }        	
            ll=table.addRow(mrow,true,0,mtype);
            lin.removeAllViews();
            lin.addView(ll);
        } catch (Exception e1) {
	        Toast.makeText(getApplicationContext(), "Error .. to much data ?",  Toast.LENGTH_SHORT).show();
        }
        
        j=0;cc=0;

        // Runs only when slist holds at least one cell past the headers. Record n begins at index
        // n*colcount+1, so start/colcount is its 1-based number.
        if (asize>colcount+1){
            pagecount=0;
	        if (start<colcount+1)
	           	tstart=1;
	        else
	           	tstart=(start/colcount);
        
            // j counts cells of the record being filled. A full record is drawn only when the loop
            // reaches the next record's first cell, so breaking at cc>=acount leaves start on that
            // unread cell, where the next page begins.
            for (i=start;i<asize;i++) {
		            	
			    if (j==colcount) {
				    try{
					    lix.removeAllViews();
					    if (fix>0) 
						    lix.addView(tablx.addRow(xrow,false,fix,xtype));
					    lin.removeAllViews();
					    lin.addView(table.addRow(mrow,false,0,mtype));
				    } catch (Exception e1) {
					    Toast.makeText(getApplicationContext(), "Error .. to much data ?",  Toast.LENGTH_SHORT).show();
					    break;
				    }
	                j=0;pagecount+=1;cc+=1;
		            if (cc>=acount) break;
			    }
			    if (j<fix)
				    xrow[j]=slist.get(i).toString();
			    else	    
		            mrow[j-fix]=slist.get(i).toString();
				j+=1;start+=1;
			    
            }
            
            // When the cells ran out before the page limit, the last filled record hasn't been
            // drawn yet; it is added here and counted in pagecount.
            if (cc<acount){
            	pagecount+=1;
            	try{
	                lix.removeAllViews();
				    lix.addView(tablx.addRow(xrow,false,fix,xtype));
	            	lin.removeAllViews();
	            	lin.addView(table.addRow(mrow,false,0,mtype));
	            	} catch (Exception e1) {
            	        Toast.makeText(getApplicationContext(), "Error .. to much data ?",  Toast.LENGTH_SHORT).show();
	        }
	        
            }
            working=false;
            // start now points past the last drawn record, so start/colcount-1 is its number; the
            // total is (asize-colcount)/colcount. With colcount 3, asize 19 and all records shown,
            // start is 19: tend 6-1 = 5, total 16/3 = 5, footer "1-5 / 5".
            tend=(start/colcount)-1;
            etext=" / "+(asize-colcount)/colcount;
            btext.setText(stext+tstart+"-"+tend+etext);
            stext="";etext="";

	    }
        
    }

    
    /**
     * Kept so menu handlers and the search can forward to its items by position.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.statmenu, menu);
        mainmenu=menu;
		return super.onCreateOptionsMenu(menu);
	}
    
    public void RWConfig() {
        //Update Config
     	Message msg = new Message();
    	Bundle daten = new Bundle();        	
    	daten.putInt("Todo", 8); 
    	msg.setData(daten);
    	Rosql.handler.sendMessage(msg);	
    }    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_menu_s: 	
			doMenu();
	    	break;
	    case R.id.menu_exp: 	
	    	// Opens the file explorer with Load set to 4.
	    	Intent myIntent = new Intent(this, FExplorer.class);
	    	myIntent.putExtra("Load", 4);
	    	startActivity(myIntent);
	    	break;
	    case R.id.menu_find: 
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        li = LayoutInflater.from(statcontext);
	        promptsView = li.inflate(R.layout.prompts2, null);
	        alertDialogBuilder.setView(promptsView);
	        alertDialogBuilder.setTitle("Find Text"); 
	        vs = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput3);
	        vs.setText(rsetsearch);
	        // sstart 0 maps to the first record; otherwise sstart*colcount+colcount+1 is the first
	        // cell of 0-based record sstart. A start at or before the first record, or past the
	        // list end, resets to the first record.
	        if (sstart==0)
	        	startsearch=0;
	        else
	        	startsearch=sstart*colcount+colcount+1;
	        if (startsearch<=colcount+1 || startsearch>slist.size()) 
            {startsearch=colcount+1;sstart=0;}
	        s1 = (TextView) promptsView.findViewById(R.id.s1);
	        // The label shows the starting record unless an earlier match left its message in vs1.
	        if (vs1.contains("End") || sstart==0){
	        	s1.setText("Start at Record: "+(sstart+1));
	        }else
	        	s1.setText(vs1);
	        s2 = (EditText) promptsView.findViewById(R.id.s2);
	        s2.setText(vs2);
	        sinfo0 = (TextView) promptsView.findViewById(R.id.info0);
	        sinfo0.setText(vinfo0);
	        if (vs.getText().toString().length()==0) {
	            vs.requestFocus();
	        }        
	        // set dialog message
	        alertDialogBuilder
	            .setCancelable(false)
	            .setPositiveButton("Search..",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int id) {
	                rsetsearch=vs.getText().toString();		                		                    		
	                boolean exact = ((CheckBox) promptsView.findViewById(R.id.cbacc)).isChecked();
    	        	// j is the 1-based column within the record and cc its 0-based index. After a
    	        	// match the rest of that record is still scanned so each matching field is
    	        	// listed, and the scan stops at the next record boundary; slist.get(j) is the
    	        	// header of column j. With colcount 3 and sstart 0, a match at index 9 gives j
    	        	// 3 and cc 1.
    	        	found=false;cc=sstart;j=0;
        	        vs2="";  	        	
    	        	for (i=startsearch;i<slist.size();i++) {
	  	        		j=j+1;
    		        	if (j>colcount) {
    			        	if (found)
    	   	        		 break;
    		        		j=1;cc++;
    		        	}
    	   	        	if ((!exact && slist.get(i).toString().toLowerCase().contains(rsetsearch.toLowerCase()))
    	   	        			|| (exact && slist.get(i).toString().toLowerCase().equals(rsetsearch.toLowerCase()))) {
    	   	        		vs2=vs2+"-> found in field "+slist.get(j).toString()+" <--"+"\n\n"+slist.get(i).toString()+"\n\n";		      	   	        		
    	   	        		found=true;
    	   	        	}    	        		
    	            }
    	            // The next search resumes after the matched record, the page is redrawn
    	            // starting at the match (cc 1 gives start 7), and the first options item is
    	            // dispatched again.
    	            if (found) {
    	            	s1.setText("");
    		        	s2.setText("");
    		        	sinfo0.setText("");
    		        	sstart=cc+1;
    		        	vs1="\n-> found in record "+(cc+1)+" <--";
			        	vinfo0="please select text for copying to clippboard\n";
    		        	start=cc*colcount+colcount+1;
    	                dialog.dismiss();
    		        	MakeTable(statcontext);
    					onOptionsItemSelected(mainmenu.getItem(0));
    					dialog.cancel();    
     	        	} else {
     	        		// No match: clears the dialog texts and returns to the first page.
     	        		vs1="End";vs2="";vinfo0="";
     	        		bminuss.performClick();
     	        	    Toast.makeText(getApplicationContext(), "nothing found or end reached",  Toast.LENGTH_LONG).show();	
    				}
    	      	  }
	          })	            	  
	            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int id) {
	                	vs1="End";vs2="";vinfo0="";
	                    dialog.cancel();		                    
	                }
	         	   });	            
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();	    	
		    break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}	      

	    
	/**
	 * A page spans slist indexes from start-pagecount*colcount up to start, clamped; copy all and
	 * export begin at index 1 so the header cells form the first line and run to the end of the
	 * list, while page copy prepends the header line itself.
	 */
	public String FWrite (int copy)
	{
		//0=Export, 1=Copy all / Share, 2=Copy page
		ArrayList<String> bout = new ArrayList<String>();
		bout.clear();
		String out="";
		FileOutputStream foso = null;
		int mstart = start-pagecount*colcount;
        if (mstart<colcount+1) 
        	mstart=colcount+1;
        int mend=start;
        if (mend>asize) 
        	mend=asize;
        if (copy==0 || copy==1) 
            mstart=1;
        if (copy==0 || copy==1) 
            mend=asize;
		try {
			if (copy==0)
			    foso = new FileOutputStream(expfile);
	        out="";	
	        int i;
	        if (copy==2){
	        	for (i=1;i<colcount+1;i++) {
			    	out=out+slist.get(i).toString();
			    	if (i<colcount)
			    		out=out+"\t";
	        	}
		        out=out+"\n";
 	        }
	        j=0;
		    // A line is closed when the next record's first cell arrives, so the last line has no
		    // trailing newline. Export wraps each cell in Rosql.fb, separates cells with Rosql.ft
		    // and writes each finished line to the file; copies use tabs and collect lines in
		    // bout, joined at the end.
		    for (i=mstart;i<mend;i++) 
		    {
		    	if (j==colcount) 
		    	{
			    	out=out+"\n";	
			    	if (copy==0){
			    		foso.write(out.getBytes());  
				        out="";
			    	}else{
			    	    bout.add(out);
				        out="";
			    	}			        
			        j=0;
		    	}
		    	if (copy==0){
			    	out=out+Rosql.fb+slist.get(i).toString()+Rosql.fb;
			    	if (j<colcount-1)
			    		out=out+Rosql.ft;
		    	}else{
		    		out=out+slist.get(i).toString();
			    	if (j<colcount-1)
			    		out=out+"\t";
		    	}
		        j=j+1;
		    }
	    	if (copy==0){
		    	foso.write(out.getBytes());  
	    	}else{
	    		bout.add(out);
	    	}
	    	if (copy==0)		        
	            foso.close();               
		} catch (Exception e) {
	    	// After a failure the returned text is only the line being built, not the lines
	    	// already in bout.
	    	if (copy==0)
		        Toast.makeText(getApplicationContext(), "Error Dataexport", Toast.LENGTH_SHORT).show();
	    	else
		        Toast.makeText(getApplicationContext(), "Error Copy", Toast.LENGTH_SHORT).show();
	    	return out;
		}
	    	if (copy!=0){
				StringBuilder sb2 = new StringBuilder();
		        for(String s :bout) {			        	      	
		           sb2.append(s);
		        }
		        out=sb2.toString(); 
	        }
	    	else
		        Toast.makeText(getApplicationContext(), "Dataexport complete", Toast.LENGTH_SHORT).show();
	    	return out;
	}

	
	/**
	 * Creates RoSql and RoSql/data under external storage when absent. If expfile already exists,
	 * FWrite(0) runs only after the user confirms overwriting; otherwise it writes at once.
	 * expfile comes from the handler's FileName.
	 */
	public void DoWrite(){	
		if (!(new File(Environment.getExternalStorageDirectory()+"/RoSql").exists()))
			(new File(Environment.getExternalStorageDirectory()+"/RoSql")).mkdir();
		if (!(new File(Environment.getExternalStorageDirectory()+"/RoSql/data").exists()))
			(new File(Environment.getExternalStorageDirectory()+"/RoSql/data")).mkdir();
		if ((new File(expfile).exists())){
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setTitle("File exists - overwrite ?"); 
	        // set dialog message
	        alertDialogBuilder
	            .setCancelable(false)
	            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int id) {
	                FWrite(0);
	                }

	            })
	            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int id) {
	                    dialog.cancel();
	                }
	        });
	 
	        // create alert dialog
	        AlertDialog alertDialog = alertDialogBuilder.create();
	 
	        // show it
	        alertDialog.show();	
		} else {
			FWrite(0);
		}
	    	
	}
	
}
