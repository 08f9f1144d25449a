package com.soltenex.android.rosql;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements the custom menu callback, so both the bottom menu mMenu and the column menu tMenu
 * report their selections to MenuItemSelectedEvent; the two menus are told apart only by item id.
 */
public class StatActivity extends Activity implements CustomMenu.OnMenuItemSelectedListener {

    /**
     * Ids 1 to 12 belong to the main menu and 91 to 99 to the column menu. MenuItemSelectedEvent
     * switches on them for both menus, so each id must stay unique across the two.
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
    public static final int MENU_ITEM_95 = 95;
    public static final int MENU_ITEM_96 = 96;
    public static final int MENU_ITEM_99 = 99;

    /**
     * Static so that the static dotMenu can toggle tMenu; each onCreate replaces them with the new
     * activity's menus.
     */
    public static CustomMenu mMenu;
    public static CustomMenu tMenu;
    private static View tid;
    public static View tview;

    /**
     * Text size of the table rows. It is reloaded from Rosql.rtextsize in onCreate and
     * GetLineCount, and the size dialog keeps it between 6 and 39.
     */
    public static int rowtextsize = 14;
    /**
     * Number of leading columns drawn in the fixed table lix, set by CreateRow from fixcol and the
     * numindex option; fixcol is the header text of the last fixed column.
     */
    public static int fix = 0;
    public static String fixcol = "";
    public static int fixid = 0;
    public static float rowh = 1.0f;
    public static boolean a2started = false;
    public static int a2row = 0;

    /**
     * sortcol is a 0-based column index, used by SetSort and reused by SetFilter. sort holds the
     * header text of the chosen column, sort_direction is true for ascending, and donumeric tells
     * MyComparator to compare values as numbers.
     */
    public static int sortcol = -1;
    public static String sort = "";
    public static boolean sort_direction = true;
    public static boolean donumeric = false;

    /**
     * Set by MenuItemSelectedEvent before it falls through into the shared size or line dialog
     * case, and read later, when Ok is pressed.
     */
    public static boolean isplus = false;
    public static boolean issplus = false;

    /**
     * filteron marks that the list currently holds a filtered copy, filteracc switches matching
     * from substring to exact, and filter_column is the header text of the filtered column.
     * filteron is static, so it is cleared when the activity is left.
     */
    public static boolean filteron = false;
    public static boolean filteracc = false;
    public static String filter_column = "";

    /**
     * Cached size of Rosql.connInstance.list. It must be refreshed after any change in length, as
     * DoRefresh, SetFilter and ResetFilter do.
     */
    int asize;
    /**
     * Counts rows drawn in MakeTable and records scanned by the find search; each of them resets
     * it before use.
     */
    int cc;
    /**
     * Cell texts and type flags of one row, split at fix: xrow and xtype for the fixed columns,
     * mrow and mtype for the rest. CreateRow sizes the arrays and MakeTable refills them for every
     * row.
     */
    String[] mrow, xrow, mtype, xtype;
    TableLayout ll, lx;
    LinearLayout lin, lix;
    ImageButton bminus, bplus, bminuss, bpluss;

    public static Context statcontext;
    public static Handler handler;

    Display display;
    Point size;
    TextView btext, s1, sinfo0;
    EditText s2, vs;
    Button bexp;
    boolean cret;
    /**
     * slist carries the detail rows for StatActivity2; savelist holds the unfiltered list while
     * filteron is set.
     */
    public static ArrayList<String> slist, savelist;

    LayoutInflater li;
    View promptsView;
    tableGen table, tablx;
    /**
     * start is the list index of the next cell MakeTable reads. It is colcount + 1 at the first
     * data row, and after a draw it points just past the rows shown.
     */
    int j, i, start;

    int ts = 1;
    int colcount = 0;
    String stext = "";
    String etext = "";
    Intent myIntent;
    String expfile = "";
    /**
     * acount is the number of rows per page, from GetLineCount or changed by the Line dialog.
     * pagecount is how many rows the last MakeTable drew, which paging and FWrite(2) use to find
     * the first row of the current page.
     */
    int acount = 100;
    int pagecount = 0;
    boolean working = false;
    /**
     * State of the find dialog kept between openings: the last search text, the record label, the
     * matches found and the info line.
     */
    String rsetsearch = "";
    String vs1 = "End", vs2 = "", vinfo0 = "";
    /**
     * startsearch is the list index where a search begins, tstart and tend are the first and last
     * row numbers shown in the footer, and sstart is a 0-based record number used to resume paging
     * and searches.
     */
    int startsearch, tstart = 0, tend = 0, sstart = 0;
    boolean found;
    int ret = 1;
    /**
     * Default rows per page in landscape and portrait, kept when Rosql.HLines or Rosql.VLines does
     * not parse as a number.
     */
    int hlines = 9;
    int vlines = 20;
    Menu mainmenu;

    public HorizontalScrollView vfull0, vfull3;
    public ScrollView vfull1;
    public View vfull2, vfulllin;

    View.OnTouchListener listener_t;
    CheckBox facc;

    String filter_text = "";
    /**
     * Text colour of the header cell saved when a filter is set, restored by the Reset Filter
     * item.
     */
    int filtercol_save = 0;
    /**
     * Chooses what writeToFileExport writes once a document is picked: the table bitmap when true,
     * Rosql.FileOuttext otherwise.
     */
    private boolean doBitmap = false;

    public static Uri uri;
    /**
     * onActivityResult matches this code to recognize the result of the document picker.
     */
    private static final int CREATE_FILE_REQUEST_CODE = 2;

    @SuppressLint({"CutPasteId", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tableview);

        RelativeLayout rlv1 = (RelativeLayout) findViewById(R.id.fullview);
        rlv1.setBackgroundColor(Rosql.BColor);

        // statcontext is static and serves as the context for dialogs and the wait text throughout
        // the class.
        statcontext = this;
        this.setTitle("RoSQL - Result");

        mMenu = new CustomMenu(this, this, getLayoutInflater());
        mMenu.setHideOnSelect(true);
        mMenu.setItemsPerLineInPortraitOrientation(4);
        mMenu.setItemsPerLineInLandscapeOrientation(8);
        loadMenuItems();

        tMenu = new CustomMenu(this, this, getLayoutInflater());
        tMenu.setHideOnSelect(true);
        tMenu.setmgravity(Gravity.CENTER);
        tMenu.setmheight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tMenu.setmwidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tMenu.setmdisplaydivisor(3);

        tMenu.setItemsPerLineInPortraitOrientation(1);
        tMenu.setItemsPerLineInLandscapeOrientation(2);

        // tid is the view the column menu is anchored to when dotMenu shows it.
        tid = findViewById(R.id.tblin);
        loadtMenuItems();

        // These are static and would otherwise keep the sort column and fixed column of an earlier
        // result.
        sortcol = -1;
        fix = 0;
        fixcol = "";

        // When parsing fails, the defaults 9 and 20 stay in place.
        try {
            hlines = Integer.valueOf(Rosql.HLines);
        } catch (Exception ignored) {
        }
        try {
            vlines = Integer.valueOf(Rosql.VLines);
        } catch (Exception ignored) {
        }

        bminus = (ImageButton) findViewById(R.id.mminus);
        bplus = (ImageButton) findViewById(R.id.mplus);
        bminuss = (ImageButton) findViewById(R.id.mminuss);
        bpluss = (ImageButton) findViewById(R.id.mpluss);

        rowtextsize = Integer.valueOf(Rosql.rtextsize);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                int todo = bundle.getInt("Todo");
                expfile = bundle.getString("FileName");
                if (todo == 4)
                    DoWrite();
                if (todo == 5)
                    SetFixCol();
                // Builds the detail list for StatActivity2: "2", a blank entry and a "Row n"
                // label, then header and value pairs for columns 1 to colcount - 1 of row a2row.
                // With colcount 3 and a2row 2, the values come from indices 8 and 9, which are the
                // second and third cells of the row that starts at index 7.
                if (todo == 6) {
                    slist = new ArrayList<String>();
                    slist.clear();
                    slist.add("2");
                    slist.add(" ");
                    slist.add("Row " + String.valueOf(a2row));
                    for (i = 1; i < colcount; i++) {
                        slist.add(Rosql.connInstance.list.get(i + 1).toString());
                        slist.add(Rosql.connInstance.list.get(a2row * colcount + i + 1).toString());
                    }
                    myIntent = new Intent(getBaseContext(), StatActivity2.class);
                    startActivity(myIntent);
                }
                if (todo == 7)
                    SetSort();
                if (todo == 8)
                    SetFilter();
                if (todo == 9)
                    ResetFilter();

                // Exports the table image: doBitmap makes writeToFileExport compress
                // tableGen.saveBitmap once a file is picked.
                if (todo == 10) {
                    doBitmap = true;
                    createFile();
                }
                // Codes 90 and 91 page back and forward exactly as the buttons do, including their
                // working check.
                if (todo == 90)
                    bminus.performClick();
                if (todo == 91)
                    bplus.performClick();
            }
        };

        bminus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!working) {
                    // Steps back over the pagecount rows just shown and then one more page. With
                    // colcount 3, acount 20 and rows 21 to 40 on screen, start is 4 + 40*3 = 124,
                    // and subtracting (20 + 20)*3 = 120 gives 4, the first row.
                    start -= (acount + pagecount) * colcount;
                    sstart = (start - 1) / colcount - 1;
                    // Anything before the first data cell is clamped to it, which also resets the
                    // search start and the footer prefix.
                    if (start < colcount + 1) {
                        start = colcount + 1;
                        sstart = 0;
                        stext = "";
                    }
                    SetTable();
                }
            }
        });

        bplus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!working) {
                    // Continues from start, which already points past the shown rows. The check
                    // requires at least one full row to be left: with colcount 3 and asize 154,
                    // paging happens only while start is at most 151.
                    sstart = (start - 1) / colcount - 1;
                    if (start < asize - colcount + 1)
                        SetTable();
                }
            }
        });

        bminuss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!working) {
                    // Jumps to the first data cell and resets the search start.
                    start = colcount + 1;
                    sstart = 0;
                    stext = "";
                    SetTable();
                }
            }
        });

        bpluss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions start so that the last acount rows are shown. With colcount 3, 50 rows
                // (asize 154) and acount 20, start = 154 - 60 = 94, which is 4 + 30*3, the first
                // cell of row 31. Unlike the other buttons, this one does not check working.
                start = asize - acount * colcount;
                if (start < colcount + 1) start = colcount + 1;
                sstart = (start - 1) / colcount - 1;
                SetTable();
            }
        });

        asize = Rosql.connInstance.list.size();

        btext = (TextView) findViewById(R.id.textBotton);
        // Tapping the footer runs the statement again and redraws from the first row.
        btext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetWaitText(statcontext);
                DoRefresh();
                EndWaitText();
            }
        });

        lin = (LinearLayout) findViewById(R.id.tblin);
        lix = (LinearLayout) findViewById(R.id.tbfix);

        // Must run before CreateRow so that acount holds the page length.
        GetLineCount(rowtextsize);

        if (!Rosql.connInstance.list.isEmpty()) {
            String a = Rosql.connInstance.list.get(0).toString();
            // Entry 0 of the list holds the column count as text.
            colcount = Integer.valueOf(a);
        }

        // colcount + 1 is the index of the first data cell, just after the count and the headers.
        start = colcount + 1;
        startsearch = start;
        sstart = 0;

        // Must come before the setOnTouchListener calls below, which would otherwise install a
        // null listener.
        SetListener();

        if (Rosql.fingerscroll) {
            vfull0 = (HorizontalScrollView) this.findViewById(R.id.table);
            vfull0.setOnTouchListener(listener_t);
            vfull3 = (HorizontalScrollView) this.findViewById(R.id.tablefix);
            vfull3.setOnTouchListener(listener_t);
            vfull1 = (ScrollView) this.findViewById(R.id.table1);
            vfull1.setOnTouchListener(listener_t);
            vfull2 = this.findViewById(R.id.fullview);
            vfull2.setOnTouchListener(listener_t);
            vfulllin = this.findViewById(R.id.tblin);
            vfulllin.setOnTouchListener(listener_t);
        }

        // An empty list leaves the table undrawn and colcount at 0.
        if (Rosql.connInstance.list.isEmpty()) {
            Toast.makeText(Rosql.maincontext, "Empty ResultSet !? Please Retry !", Toast.LENGTH_LONG).show();
        } else
            try {
                CreateRow();
            } catch (Exception e11) {
                Toast.makeText(Rosql.maincontext, "Error creating resultset", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Static toggle for the column menu, anchored at tid.
     */
    public static void dotMenu() {
        if (tMenu.isShowing()) {
            tMenu.hide();
        } else {
            tMenu.show(tid);
        }
    }

    /**
     * Builds the column menu items. They are only set while the menu is hidden, and an exception
     * from setMenuItems is shown in a dialog.
     */
    @SuppressLint("HandlerLeak")
    private void loadtMenuItems() {
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

        CustomMenuItem cmi = new CustomMenuItem();
        cmi.setCaption("Fix Column");
        cmi.setImageResourceId(R.drawable.cursor_own);
        cmi.setId(MENU_ITEM_91);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Reset Fix");
        cmi.setImageResourceId(R.drawable.cursor_own);
        cmi.setId(MENU_ITEM_92);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Sort Ascending");
        cmi.setImageResourceId(R.drawable.cursor_own);
        cmi.setId(MENU_ITEM_93);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Sort Descending");
        cmi.setImageResourceId(R.drawable.cursor_own);
        cmi.setId(MENU_ITEM_94);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Set Filter");
        cmi.setImageResourceId(R.drawable.cursor_own);
        cmi.setId(MENU_ITEM_95);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Reset Filter");
        cmi.setImageResourceId(R.drawable.cursor_own);
        cmi.setId(MENU_ITEM_96);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Close Menu");
        cmi.setImageResourceId(R.drawable.cursor_own);
        cmi.setId(MENU_ITEM_99);
        menuItems.add(cmi);

        if (!tMenu.isShowing()) {
            try {
                tMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    /**
     * mX and mY are the raw screen position where the current drag was first seen moving; move
     * marks that a drag is in progress.
     */
    public float mX, mY;
    public boolean move = false;

    /**
     * Creates the touch listener that turns vertical drags into paging. It is shared by all the
     * scroll views onCreate attaches it to.
     */
    public void SetListener() {
        listener_t = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case (MotionEvent.ACTION_MOVE):
                        // Only the first ACTION_MOVE of a drag stores the start point, so the
                        // swipe length covers the whole drag.
                        if (!move) {
                            mX = event.getRawX();
                            mY = event.getRawY();
                            move = true;
                        }
                        break;
                    case (MotionEvent.ACTION_UP):

                        float x = event.getRawX();
                        float y = event.getRawY();


                        int dx, dy;

                        if (move) {
                            move = false;
                            if (event.getDownTime() > 500) {
                                dx = Math.round(x - mX);
                                dy = Math.round(y - mY);
                                // Horizontal drags are left to the scroll views.
                                if (Math.abs(dx) > Math.abs(dy)) {

                                } else {
                                    // vertical swipe pages through the result set
                                    if (y > mY)
                                        bminus.performClick();
                                    else
                                        bplus.performClick();
                                }
                            }
                        }
                        break;
                }
                // Returning false lets the views still scroll with the event.
                return false;
            }
        };
    }

    @SuppressLint("HandlerLeak")
    private void loadMenuItems() {
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

        CustomMenuItem cmi = new CustomMenuItem();
        cmi.setCaption("Size+");
        cmi.setImageResourceId(R.drawable.dbzoomin);
        cmi.setId(MENU_ITEM_1);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Size-");
        cmi.setImageResourceId(R.drawable.dbzoomout);
        cmi.setId(MENU_ITEM_2);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Line+");
        cmi.setImageResourceId(R.drawable.bplus);
        cmi.setId(MENU_ITEM_3);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Line-");
        cmi.setImageResourceId(R.drawable.bminus);
        cmi.setId(MENU_ITEM_4);
        menuItems.add(cmi);

        cmi = new CustomMenuItem();
        cmi.setCaption("Refresh");
        cmi.setImageResourceId(R.drawable.brefresh);
        cmi.setId(MENU_ITEM_5);
        menuItems.add(cmi);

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
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }


    /**
     * Toggles the bottom menu, anchored at the custwidget1 view.
     */
    private void doMenu() {
        if (mMenu.isShowing()) {
            mMenu.hide();
        } else {
            mMenu.show(findViewById(R.id.custwidget1));
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void MenuItemSelectedEvent(CustomMenuItem selection) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        issplus = false;
        isplus = false;
        switch (selection.getId()) {
            // Falls through into MENU_ITEM_2 with issplus set, so both items share one
            // number-picker dialog.
            case MENU_ITEM_1:
                issplus = true;
            case MENU_ITEM_2:
                AlertDialog.Builder alertDialogo = new AlertDialog.Builder(statcontext);
                LayoutInflater lo = LayoutInflater.from(statcontext);
                View promptso = lo.inflate(R.layout.numberpicker, null);
                alertDialogo.setView(promptso);
                final NumberPicker npo = (NumberPicker) promptso.findViewById(R.id.npick1);
                if (issplus)
                    alertDialogo.setTitle("Size +");
                else
                    alertDialogo.setTitle("Size -");
                npo.setMinValue(0);
                npo.setMaxValue(10);
                npo.setValue(0);

                alertDialogo
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                int npvalue = npo.getValue();
                                if (issplus) {
                                    ShowInfo();
                                    // The step of 0 to 10 stops at the limit.
                                    if (rowtextsize < 39) {
                                        // GetLineCount recomputes acount for the new size, and
                                        // SetFixCol redraws the current page; for example, 35 plus
                                        // 8 gives min(43, 39) = 39.
                                        rowtextsize = Math.min(rowtextsize + npvalue, 39);
                                        Rosql.rtextsize = Integer.toString(rowtextsize);
                                        GetLineCount(rowtextsize);
                                        SetFixCol();
                                    }
                                } else {
                                    ShowInfo();
                                    if (rowtextsize > 6) {
                                        // For example, 10 minus 7 gives max(3, 6) = 6.
                                        rowtextsize = Math.max(rowtextsize - npvalue, 6);
                                        Rosql.rtextsize = Integer.toString(rowtextsize);
                                        GetLineCount(rowtextsize);
                                        SetFixCol();
                                    }
                                }
                            }
                        })

                ;

                alertDialogo.create().show();
                break;

            // Falls through into MENU_ITEM_4 with isplus set, sharing one dialog.
            case MENU_ITEM_3:
                isplus = true;
            case MENU_ITEM_4:
                AlertDialog.Builder alertDialogn = new AlertDialog.Builder(statcontext);
                LayoutInflater li = LayoutInflater.from(statcontext);
                View promptsn = li.inflate(R.layout.numberpicker, null);
                alertDialogn.setView(promptsn);
                final NumberPicker np = (NumberPicker) promptsn.findViewById(R.id.npick1);
                if (isplus)
                    alertDialogn.setTitle("Line +");
                else
                    alertDialogn.setTitle("Line -");
                np.setMinValue(0);
                np.setMaxValue(10);
                np.setValue(0);

                alertDialogn
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                int npvalue = np.getValue();
                                // The saved line count for the current orientation (landscape when
                                // width exceeds height) and acount change by the picked value
                                // directly, without going through GetLineCount, and SetFixCol
                                // redraws the page with the new length.
                                if (!isplus) {
                                    if (size.x > size.y)
                                        Rosql.HLines = Integer.toString((Integer.valueOf(Rosql.HLines) - npvalue));
                                    else
                                        Rosql.VLines = Integer.toString((Integer.valueOf(Rosql.VLines) - npvalue));
                                    acount -= npvalue;
                                    SetFixCol();
                                } else {
                                    if (size.x > size.y)
                                        Rosql.HLines = Integer.toString((Integer.valueOf(Rosql.HLines) + npvalue));
                                    else
                                        Rosql.VLines = Integer.toString((Integer.valueOf(Rosql.VLines) + npvalue));
                                    acount += npvalue;
                                    SetFixCol();
                                }
                            }
                        })

                ;

                alertDialogn.create().show();
                break;

            case MENU_ITEM_5:
                DoRefresh();
                break;

            // Item 6 copies the current page with a header line and item 7 the whole list with the
            // headers as the first line; both are tab-separated, as FWrite builds them.
            case MENU_ITEM_6:
            case MENU_ITEM_7:
                try {
                    SetWaitText(statcontext);

                    ClipboardManager clipboard = (ClipboardManager) Rosql.maincontext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip;
                    if (selection.getId() == MENU_ITEM_6)
                        clip = ClipData.newPlainText("Rosql-Data", FWrite(2));
                    else
                        clip = ClipData.newPlainText("Rosql-Data", FWrite(1));

                    clipboard.setPrimaryClip(clip);

                    // EndWaitText runs after a 100 ms pause on a separate thread.
                    Runnable background = new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            EndWaitText();
                        }
                    };
                    new Thread(background).start();

                    Toast.makeText(getApplicationContext(), "Data copied to Clipboard", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    EndWaitText();
                    Toast.makeText(getApplicationContext(), "Error on copying data to Clipboard", Toast.LENGTH_SHORT).show();
                }
                break;

            // Shares the whole list as tab-separated text and refuses anything longer than 250000
            // characters.
            case MENU_ITEM_8:
                try {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = FWrite(1);
                    if (shareBody.length() > 250000) {
                        Toast.makeText(getApplicationContext(), "result set is to big to share - please use export", Toast.LENGTH_SHORT).show();
                    } else {
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, "Share Result Set"));
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error sharing data", Toast.LENGTH_SHORT).show();
                }
                break;

            // Forwards to the options menu items at positions 0 and 1; mainmenu is only set once
            // onCreateOptionsMenu has run.
            case MENU_ITEM_9:
                onOptionsItemSelected(mainmenu.getItem(0));
                break;

            case MENU_ITEM_12:
                onOptionsItemSelected(mainmenu.getItem(1));
                break;

            case MENU_ITEM_91:
                ((TextView) tview).setBackgroundColor(tableGen.bcol);
                // Fixes the table up to the column whose header is sort. SetFixCol then rebuilds
                // the column split through CreateRow.
                fixcol = sort;
                bundle.putInt("Todo", 5);
                msg.setData(bundle);
                handler.sendMessage(msg);
                break;

            case MENU_ITEM_92:
                ((TextView) tview).setBackgroundColor(tableGen.bcol);
                // An empty fixcol matches no header, so CreateRow leaves fix at 0, or at 1 with
                // numbered rows.
                fixcol = "";
                bundle.putInt("Todo", 5);
                msg.setData(bundle);
                handler.sendMessage(msg);
                break;

            case MENU_ITEM_93:
                ((TextView) tview).setBackgroundColor(tableGen.bcol);
                sort_direction = true;
                bundle.putInt("Todo", 7);
                msg.setData(bundle);
                handler.sendMessage(msg);
                break;

            case MENU_ITEM_94:
                ((TextView) tview).setBackgroundColor(tableGen.bcol);
                sort_direction = false;
                bundle.putInt("Todo", 7);
                msg.setData(bundle);
                handler.sendMessage(msg);
                break;

            case MENU_ITEM_95:
                // An active filter is reset first, so that SetFilter saves the full list in
                // savelist and not an already filtered one.
                if (filteron) ResetFilter();
                filter_column = sort;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                this.li = LayoutInflater.from(statcontext);
                promptsView = this.li.inflate(R.layout.prompts2, null);
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setTitle("Set Column Filter");
                vs = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput3);
                facc = (CheckBox) promptsView.findViewById(R.id.cbacc);

                vs.setText(filter_text);
                facc.setChecked(filteracc);

                vs.requestFocus();


                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Set",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Runs only when Set is pressed; it sends the msg and
                                        // bundle created at the top of this method, which asks the
                                        // handler to run SetFilter.
                                        filter_text = vs.getText().toString();
                                        filteracc = facc.isChecked();
                                        ((TextView) tview).setBackgroundColor(tableGen.bcol);

                                        filteron = true;
                                        // The header's current text colour is saved so that Reset
                                        // Filter can restore it.
                                        filtercol_save = ((TextView) tview).getCurrentTextColor();
                                        bundle.putInt("Todo", 8);
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ((TextView) tview).setBackgroundColor(tableGen.bcol);
                                        dialog.cancel();
                                    }
                                });


                AlertDialog alertDialog = alertDialogBuilder.create();


                alertDialog.show();
                break;

            case MENU_ITEM_96:
                ((TextView) tview).setBackgroundColor(tableGen.bcol);
                // Does nothing unless a filter is active. The column and text are cleared, so the
                // next filter dialog opens empty.
                if (filteron) {
                    ((TextView) tview).setTextColor(filtercol_save);
                    filter_column = "";
                    filter_text = "";
                    bundle.putInt("Todo", 9);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                break;

            case MENU_ITEM_99:
                ((TextView) tview).setBackgroundColor(tableGen.bcol);
                break;
        }
    }

    boolean DoRefresh() {
        // Rosql.counter supplies the time shown in the footer and starts again at 0 for this run;
        // setcounter stays true until this method returns or EndWaitText clears it.
        Rosql.counter = 0;
        Rosql.setcounter = true;
        Message msg = new Message();
        Bundle bundle = new Bundle();
        if (Rosql.mConn.setMode(2)) {
            SetWaitText(statcontext);
            try {
                // wait until the connection has finished re-running the statement
                while (Rosql.mConn.getMode() == 2) {
                }
                if (Rosql.mConn.error) {
                    EndWaitText();
                    Toast.makeText(statcontext, Rosql.mConn.message, Toast.LENGTH_LONG).show();
                } else {
                    // The new result may have another shape, so the size, column count and paging
                    // position are all read again.
                    asize = Rosql.connInstance.list.size();
                    String a = Rosql.connInstance.list.get(0).toString();
                    colcount = Integer.valueOf(a);
                    start = colcount + 1;
                    startsearch = start;
                    sstart = 0;
                    EndWaitText();
                    SetTable();
                    if (filteron) {
                        bundle.putInt("Todo", 8);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Message msg2 = new Message();
                Bundle bundle2 = new Bundle();
                bundle2.putInt("Todo", 33);
                msg2.setData(bundle2);
                handler.sendMessage(msg2);
                EndWaitText();
                return false;
            }
        }
        Rosql.setcounter = false;
        return true;
    }

    /**
     * The menu key toggles the bottom menu. Back first closes that menu, then leaves at once when
     * Rosql.rsdonotask is set and asks for confirmation otherwise. filteron is static, so it is
     * cleared before finishing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = true;
        cret = true;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            doMenu();

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu.isShowing())
                mMenu.hide();
            else if (Rosql.rsdonotask) {
                filteron = false;
                this.finish();
            } else {
                AlertDialog.Builder back = new AlertDialog.Builder(this);
                back.setTitle("Leave ResultSet ?");
                back.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        filteron = false;
                        finish();
                    }
                });
                back.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                back.show();
            }
        } else
            ret = super.onKeyDown(keyCode, event);

        return ret;

    }

    /**
     * Sets acount, the number of rows per page, from the saved line counts for the current
     * orientation, or computes it from the screen height and font size when Rosql.LineCalc is on.
     * It also reloads hlines, vlines and rowtextsize from their saved texts.
     */
    public void GetLineCount(int fontsize) {
        display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);

        try {
            hlines = Integer.valueOf(Rosql.HLines);
        } catch (Exception ignored) {
        }
        try {
            vlines = Integer.valueOf(Rosql.VLines);
        } catch (Exception ignored) {
        }
        try {
            rowtextsize = Integer.valueOf(Rosql.rtextsize);
        } catch (Exception ignored) {
        }

        // Landscape (height below width) uses hlines, portrait uses vlines.
        if (size.y < size.x)
            acount = hlines;
        else
            acount = vlines;

        // densityDpi cancels out, so acount is floor((heightPixels - 85) / (font pixels * 1.75)).
        // With heightPixels 1920 and a 14 sp font at density 3 and font scale 1 (42 px, 73.5 after
        // the factor), acount = floor(1835 / 73.5) = 24.
        if (Rosql.LineCalc) {
            float dron_height = 0;
            float dsize = 0, dhead = 0, dfont = 0;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
            dfont = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontsize, getResources().getDisplayMetrics());
            dfont = (dfont / 100) * 175;
            dfont = dfont * densityDpi;
            dsize = getResources().getDisplayMetrics().heightPixels * densityDpi;
            dron_height = densityDpi * 85;
            dsize = dsize - dron_height;
            dhead = dsize / dfont;
            acount = (int) Math.floor(dhead);
        }
    }

    @SuppressLint("LongLogTag")
    void ShowInfo() {
    }

    /**
     * Redraws the current page. start is moved back by the pagecount rows just drawn, so
     * CreateRow, which splits the columns at fix again, begins at the same first row. Nothing
     * happens while MakeTable is running.
     */
    public void SetFixCol() {
        if (!working) {
            start -= pagecount * colcount;
            if (start < colcount + 1) {
                start = colcount + 1;
                stext = "";
            }
            CreateRow();
        }
    }

    public class MyComparator implements Comparator<String> {
        public boolean isNumeric(String s) {
            // Accepts an optional sign, digits, an optional dot and an optional comma before final
            // digits, so "-12.5" and "3,25" match but "1.000,5" does not.
            return s.matches("[-+]?\\d*\\.?,?\\d+");
        }

        @Override
        public int compare(String arg0, String arg1) {
            // compares the value part in front of the "@@@" row index marker
            double r1 = 0, r2 = 0;
            int ret = 0;
            int indexOf = arg0.indexOf("@@@");
            String tmp1 = arg0.substring(0, indexOf).toLowerCase();
            int index0 = arg1.indexOf("@@@");
            String tmp2 = arg1.substring(0, index0).toLowerCase();
            try {
                // In numeric mode, the first character of Rosql.nls_sessionformat, when it is not
                // ".", is taken as the decimal separator and replaced by "." before parsing, so
                // "3,5" becomes 3.5 with a "," format. Empty values count as 0, and a value that
                // fails to parse makes the pair compare as text.
                if (donumeric) {
                    if (Rosql.nlsseuse) {
                        String fm = Rosql.nls_sessionformat.substring(0, 1);
                        if (!fm.equals(".")) {
                            tmp1 = tmp1.replaceAll(fm, ".");
                            tmp2 = tmp2.replaceAll(fm, ".");
                        }
                    }
                    if (tmp1.length() > 0)
                        r1 = Double.valueOf(tmp1);
                    if (tmp2.length() > 0)
                        r2 = Double.valueOf(tmp2);

                    if (r1 > r2) ret = 1;
                    if (r1 < r2) ret = -1;
                    if (r1 == r2) ret = 0;
                } else
                    ret = tmp1.compareTo(tmp2);
            } catch (Exception e) {
                ret = tmp1.compareTo(tmp2);
            }
            // Descending order negates every result, including the text comparison used as a
            // fallback.
            if (!sort_direction) ret = ret * (-1);
            return ret;
        }
    }

    /**
     * Reorders whole rows of the shared list by the column whose header equals sort. Each cell of
     * that column is tagged with its list index and the tags are sorted. Then, after entry 0 and
     * the headers, each sorted tag's row is copied back from worklist, a saved copy of the list.
     * If no header matches, sortcol keeps its previous value.
     */
    public void SetSort() {
        i = 1;

        while (i < colcount + 1) {
            if (Rosql.connInstance.list.get(i).toString().equals(sort))
                sortcol = i - 1;
            i++;

        }
        ArrayList<String> sortlist = new ArrayList<String>();
        ArrayList<String> worklist = new ArrayList<String>();

        i = 0;
        while (i < asize) {
            worklist.add(Rosql.connInstance.list.get(i).toString());
            i++;
        }

        // j walks the column index of each cell from 0 to colcount - 1 and wraps back to 0 after
        // the last column.
        j = 0;
        for (i = colcount + 1; i < asize; i++) {
            if (j == sortcol)
                sortlist.add(Rosql.connInstance.list.get(i).toString() + "@@@" + i);
            if (j == colcount - 1) j = -1;
            j++;
        }

        Comparator<String> comparator = new MyComparator();

        // Collections.sort is stable, so rows with equal keys keep their current relative order.
        if (Rosql.typelist.get(sortcol)) {
            donumeric = true;
            Collections.sort(sortlist, comparator);

        } else {
            donumeric = false;
            Collections.sort(sortlist, comparator);
        }

        Rosql.connInstance.list.clear();
        i = 0;
        while (i < colcount + 1) {
            Rosql.connInstance.list.add(worklist.get(i).toString());
            i++;
        }

        int idx, count = 1;
        String tmpz;

        for (i = 0; i < sortlist.size(); i++) {
            tmpz = sortlist.get(i).toString();
            // The row's first cell is idx - sortcol. With colcount 3 and sortcol 1, a tag index of
            // 8 copies cells 7, 8 and 9, because the second row starts at 7 when the data begins
            // at 4.
            idx = Integer.parseInt(tmpz.substring(tmpz.indexOf("@@@") + 3, tmpz.length()));

            for (j = idx - sortcol; j < (idx - sortcol + colcount); j++) {
                Rosql.connInstance.list.add(worklist.get(j).toString());
                // With numbered rows, the first cell of each copied row is replaced by 1, 2, 3 and
                // so on in the new order.
                if (Rosql.numindex)
                    if (j == idx - sortcol)
                        Rosql.connInstance.list.set(Rosql.connInstance.list.size() - 1, "" + (count++));
            }
        }
        if (!working) {
            // The sorted list is shown from its first row.
            start = colcount + 1;
            sstart = 0;
            stext = "";
            SetTable();
        }
    }

    /**
     * Copies savelist back into the shared list and redraws from the first row. It runs only when
     * a filter is active and no redraw is in progress.
     */
    public void ResetFilter() {
        if (filteron) if (!working) {
            Rosql.connInstance.list.clear();
            for (i = 0; i < savelist.size(); i++)
                Rosql.connInstance.list.add(savelist.get(i).toString());

            start = colcount + 1;
            sstart = 0;
            stext = "";
            asize = Rosql.connInstance.list.size();
            filteron = false;
            SetTable();
        }
    }

    /**
     * Keeps only the rows whose cell in the column named filter_column contains filter_text, or
     * equals it when filteracc is set, comparing lower-cased text. The full list is saved in
     * savelist first, and the list is rebuilt from entry 0, the headers and the kept rows, with
     * numbered rows renumbered from 1. If no row matches, ResetFilter restores the saved list and
     * a message is shown.
     */
    public void SetFilter() {
        int count = 1;
        boolean found = false;
        if (!working) {
            i = 1;

            while (i < colcount + 1) {
                if (Rosql.connInstance.list.get(i).toString().equals(filter_column))
                    sortcol = i - 1;
                i++;
            }

            savelist = new ArrayList<String>();

            i = 0;
            while (i < asize) {
                savelist.add(Rosql.connInstance.list.get(i).toString());
                i++;
            }

            Rosql.connInstance.list.clear();
            i = 0;
            while (i < colcount + 1) {
                Rosql.connInstance.list.add(savelist.get(i).toString());
                i++;
            }

            int col = 0;

            boolean dowrite = false;

            // dowrite decides whether the first data row is kept, from its cell at colcount + 1 +
            // sortcol.
            if (!filteracc) if (savelist.get(colcount + 1 + sortcol).toString().toLowerCase().contains(filter_text.toLowerCase()))
                dowrite = true;
            if (filteracc) if (savelist.get(colcount + 1 + sortcol).toString().toLowerCase().equals(filter_text.toLowerCase()))
                dowrite = true;
            for (i = colcount + 1; i < savelist.size(); i++) {
                if (dowrite) {
                    found = true;
                    Rosql.connInstance.list.add(savelist.get(i).toString());
                    if (Rosql.numindex)
                        if (col == 0)
                            Rosql.connInstance.list.set(Rosql.connInstance.list.size() - 1, "" + (count++));
                }
                col++;
                if (col >= colcount) {
                    col = 0;
                    dowrite = false;
                    // At the end of each row, the next row's filter cell is checked only when a
                    // whole next row exists. With colcount 3 and size 10, i = 6 ends the first
                    // data row, and 6 < 7 allows checking index 7 + sortcol.
                    if (i < savelist.size() - colcount) {
                        if (!filteracc) if (savelist.get(i + 1 + sortcol).toString().toLowerCase().contains(filter_text.toLowerCase()))
                            dowrite = true;
                        if (filteracc) if (savelist.get(i + 1 + sortcol).toString().toLowerCase().equals(filter_text.toLowerCase()))
                            dowrite = true;
                    }
                }
            }

            if (found) {
                start = colcount + 1;
                sstart = 0;
                stext = "";
                asize = Rosql.connInstance.list.size();
                SetTable();
            } else {
                ResetFilter();
                Toast.makeText(getApplicationContext(), "Nothing found for filtering !", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decides the number of fixed columns and resizes the row arrays before drawing. fix is 1 when
     * rows are numbered, and becomes the 1-based position of the header equal to fixcol when there
     * is one. With headers A, B, C and fixcol "B", fix is 2, so A and B go to the fixed table and
     * C to the scrolling one.
     */
    void CreateRow() {
        fix = 0;
        if (Rosql.numindex) fix = 1;
        for (i = 1; i < colcount + 1; i++) {
            if (Rosql.connInstance.list.get(i).toString().equals(fixcol))
                fix = i;
        }
        mrow = new String[colcount - fix];
        xrow = new String[fix];
        mtype = new String[colcount - fix];
        xtype = new String[fix];
        for (j = 0; j < colcount - fix; j++) {
            mrow[j] = " ";
            mtype[j] = " ";
        }
        for (j = 0; j < fix; j++) {
            xrow[j] = " ";
            xtype[j] = " ";
        }
        SetTable();
    }

    void SetTable() {
        try {
            // An exception from MakeTable only clears the wait text.
            MakeTable(statcontext);
        } catch (Exception e) {
            EndWaitText();
        }
    }

    public void SetWaitText(Context tx) {

        // Shows the wait text only when the list has at least 20 entries, counting entry 0 and the
        // headers.
        if (Rosql.connInstance.list.size() >= 20) {
            Rosql.SetWaitText(tx);
        }
    }

    public void EndWaitText() {
        Rosql.setcounter = false;
        Rosql.EndWaitText();
    }

    @SuppressLint("LongLogTag")
    void MakeTable(Context contxt) {

        // working is cleared once the page and the footer are drawn. While it is set, the paging
        // buttons, SetFixCol, SetSort's redraw, filtering and ResetFilter do nothing.
        working = true;

        // Two fresh tables are built on every draw: tablx for the fixed columns shown in lix, and
        // table for the rest shown in lin.
        table = new tableGen(contxt, false);
        tablx = new tableGen(contxt, false);

        String typ = "false";

        // The header row comes from entries 1 to colcount. Type flags come from Rosql.typelist by
        // column; when typelist is empty, every column is marked "false".
        j = 0;
        for (i = 1; i < colcount + 1; i++) {
            if (i <= fix)
                xrow[i - 1] = Rosql.connInstance.list.get(i).toString();
            else
                mrow[i - (fix + 1)] = Rosql.connInstance.list.get(i).toString();

            if (Rosql.typelist.size() > 0)
                if (Rosql.typelist.get(i - 1))
                    typ = "true";
                else
                    typ = "false";

            if (i <= fix)
                xtype[i - 1] = typ;
            else
                mtype[i - (fix + 1)] = typ;
        }

        try {
            lix.removeAllViews();
            if (fix > 0) {
                lx = tablx.addRow(xrow, true, 0, xtype);
                lix.addView(lx);
            }
            ll = table.addRow(mrow, true, 0, mtype);
            lin.removeAllViews();
            lin.addView(ll);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error .. to much data ?", Toast.LENGTH_SHORT).show();
        }

        j = 0;
        cc = 0;
        // Rows are drawn only when there is at least one data cell after entry 0 and the headers.
        if (asize > colcount + 1) {

            pagecount = 0;

            // tstart is the 1-based number of the first row shown: with colcount 3 and start 64
            // (row 21 begins at 4 + 20*3), tstart = 64 / 3 = 21.
            if (start < colcount + 1)
                tstart = 1;
            else
                tstart = start / colcount;

            // Rows are drawn one step late. A row is added when j reaches colcount, just before
            // the next row's first cell is stored. So the last row read is still pending when the
            // loop ends, and the block after the loop adds it unless the page limit stopped the
            // loop. On that break, start still points at the first cell of the unread row, which
            // is where the next page begins.
            for (i = start; i < asize; i++) {

                if (j == colcount) {
                    try {
                        lix.removeAllViews();
                        if (fix > 0) {
                            lix.addView(tablx.addRow(xrow, false, fix, xtype));
                        }
                        lin.removeAllViews();
                        lin.addView(table.addRow(mrow, false, 0, mtype));
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error .. to much data ?", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    pagecount++;
                    j = 0;
                    cc++;
                    // cc counts the rows drawn on this page, and reaching acount ends the page.
                    if (cc >= acount) break;
                }
                if (j < fix)
                    xrow[j] = Rosql.connInstance.list.get(i).toString();
                else
                    mrow[j - fix] = Rosql.connInstance.list.get(i).toString();


                j++;
                start++;
            }
            // Draws the pending last row when the loop ran out of data before reaching the page
            // limit.
            if (cc < acount) {
                pagecount++;
                try {
                    lix.removeAllViews();
                    lix.addView(tablx.addRow(xrow, false, fix, xtype));
                    lin.removeAllViews();
                    lin.addView(table.addRow(mrow, false, 0, mtype));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error .. to much data ?", Toast.LENGTH_SHORT).show();
                }
            }
            // tend is the number of the last row read: after 20 rows from the first, start is 64,
            // and 64 / 3 - 1 = 20.
            tend = start / colcount - 1;
        } else {
            // no rows: the footer says so
            tstart = 0;
            tend = 0;
        }
        working = false;
        // (asize - colcount) / colcount is the row count when colcount is above 1: asize 154 and
        // colcount 3 give 151 / 3 = 50. Rosql.counter is shown with one decimal, so 123 appears as
        // 12.3s.
        if (filteron)
            etext = " / " + (asize - colcount) / colcount + " (" + filter_text + "/" + Rosql.counter / 10 + "." + (Rosql.counter - (Rosql.counter / 10) * 10) + "s" + ")";
        else
            etext = " / " + (asize - colcount) / colcount + " (" + Rosql.counter / 10 + "." + (Rosql.counter - (Rosql.counter / 10) * 10) + "s" + ")";
        btext.setText(stext + tstart + "-" + tend + etext);

        // The footer turns red while a filter is active.
        if (filteron)
            btext.setTextColor(Color.RED);
        else
            btext.setTextColor(Color.BLACK);

        stext = "";
        etext = "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.statmenu, menu);
        // Kept so that MENU_ITEM_9, MENU_ITEM_12 and the reopening find dialog can pass its items
        // to onOptionsItemSelected.
        mainmenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    public void RWConfig() {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("Todo", 8);
        msg.setData(bundle);
        Rosql.handler.sendMessage(msg);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_find:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                li = LayoutInflater.from(statcontext);
                promptsView = li.inflate(R.layout.prompts2, null);
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setTitle("Find Text");
                vs = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput3);
                vs.setText(rsetsearch);
                facc = (CheckBox) promptsView.findViewById(R.id.cbacc);
                facc.setChecked(filteracc);

                // Converts sstart, a 0-based record number, to the index of that record's first
                // cell: with colcount 3 and sstart 5, that is 5*3 + 3 + 1 = 19. Values at or
                // before the first data cell, or past the end of the list, restart at record 0.
                if (sstart == 0)
                    startsearch = 0;
                else
                    startsearch = sstart * colcount + colcount + 1;
                if ((startsearch <= colcount + 1) || (startsearch > Rosql.connInstance.list.size())) {
                    sstart = 0;
                    startsearch = colcount + 1;
                }

                s1 = (TextView) promptsView.findViewById(R.id.s1);
                // The label shows the starting record, or the text of the last match when a search
                // is being continued.
                if (vs1.contains("End") || (sstart == 0))
                    s1.setText("Start at Record: " + (sstart + 1));
                else
                    s1.setText(vs1);

                s2 = (EditText) promptsView.findViewById(R.id.s2);
                s2.setText(vs2);
                sinfo0 = (TextView) promptsView.findViewById(R.id.info0);
                sinfo0.setText(vinfo0);

                if (vs.getText().toString().length() == 0) vs.requestFocus();

                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Search..",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        rsetsearch = vs.getText().toString();
                                        filteracc = facc.isChecked();

                                        found = false;

                                        // cc counts records from sstart and j is the 1-based
                                        // column, so list.get(j) is the header of the cell being
                                        // checked. Once a row has a match, the loop stops at the
                                        // next row boundary, so every match in that one record is
                                        // listed in vs2.
                                        cc = sstart;
                                        j = 0;
                                        vs2 = "";
                                        for (i = startsearch; i < Rosql.connInstance.list.size(); i++) {
                                            j++;
                                            if (j > colcount) {
                                                if (found) break;
                                                j = 1;
                                                cc++;
                                            }
                                            if ((!filteracc && Rosql.connInstance.list.get(i).toString().toLowerCase().contains(rsetsearch.toLowerCase()))
                                                    || (filteracc && Rosql.connInstance.list.get(i).toString().toLowerCase().equals(rsetsearch.toLowerCase()))) {
                                                vs2 = vs2 + "-> found in field " + Rosql.connInstance.list.get(j).toString() + " <--\n\n" + Rosql.connInstance.list.get(i).toString() + "\n\n";
                                                found = true;
                                            }
                                        }
                                        if (found) {
                                            s1.setText("");
                                            s2.setText("");
                                            sinfo0.setText("");
                                            // The next search resumes after this record. start is
                                            // set to the record's first cell so that MakeTable
                                            // shows it at the top of the page.
                                            sstart = cc + 1;
                                            vs1 = "\n-> found in record " + (cc + 1) + " <--";
                                            vinfo0 = "please select text for copying to clippboard\n";
                                            start = cc * colcount + colcount + 1;
                                            SetWaitText(statcontext);
                                            dialog.dismiss();
                                            MakeTable(statcontext);
                                            // reopen the find dialog to show the match
                                            onOptionsItemSelected(mainmenu.getItem(0));
                                            dialog.cancel();


                                        } else {
                                            // When nothing matches from the current point, the
                                            // dialog state is reset and the table returns to the
                                            // first page.
                                            vs1 = "End";
                                            vs2 = "";
                                            vinfo0 = "";
                                            bminuss.performClick();
                                            EndWaitText();
                                            Toast.makeText(getApplicationContext(), "nothing found or end reached", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        EndWaitText();
                                        vs1 = "End";
                                        vs2 = "";
                                        vinfo0 = "";
                                        dialog.cancel();
                                    }
                                });


                AlertDialog alertDialog = alertDialogBuilder.create();

                EndWaitText();
                alertDialog.show();

                break;

            case R.id.menu_exp:
                // The FWrite(0) text is stored in Rosql.FileOuttext before the picker opens, and
                // doBitmap false makes writeToFileExport write that text.
                Rosql.FileOuttext = FWrite(0);
                Rosql.FileOuttype = 3;
                doBitmap = false;
                createFile();
                break;
            case R.id.menu_menu_s:
                doMenu();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Serializes cells as text, one line per row. Modes 0 and 1 cover the whole list from index 1,
     * so the headers form the first line; mode 2 covers the page MakeTable last drew. Mode 0 wraps
     * each cell in Rosql.fb and separates cells with Rosql.ft, while the others use tabs. With
     * colcount 2 and the list "2","A","B","1","x", mode 1 gives "A\tB\n1\tx" with no trailing
     * newline.
     */
    public String FWrite(int copy) {
        //copy=1 for copy to clipboard
        //copy=2 for copy page: the header line, then the rows shown
        ArrayList<String> bout = new ArrayList<>();
        bout.clear();
        String out = "";
        int mstart, mend;
        // For a page, the range runs from start minus the pagecount rows drawn up to start,
        // clamped to the data cells and the list end.
        mstart = start - pagecount * colcount;
        if (mstart < colcount + 1) mstart = colcount + 1;
        mend = start;
        if (mend > asize) mend = asize;
        if (copy == 0 || copy == 1) mstart = 1;
        if (copy == 0 || copy == 1) mend = asize;
            try {
                out = "";
                if (copy == 2) {
                    for (i = 1; i <= colcount; i++) {
                        out = out + Rosql.connInstance.list.get(i).toString();
                        if (i < colcount) out = out + "\t";
                    }
                    out = out + "\n";
                }
                j = 0;
                for (i = mstart; i < mend; i++) {
                    // A finished row is ended with a newline and moved to bout, which is joined
                    // once at the end.
                    if (j == colcount) {
                        out = out + "\n";
                        bout.add(out);
                        out = "";
                        j = 0;
                    }
                    if (copy == 0) {
                        out = out + Rosql.fb + Rosql.connInstance.list.get(i).toString() + Rosql.fb;
                        if (j < colcount - 1)
                            out = out + Rosql.ft;
                    } else {
                        out = out + Rosql.connInstance.list.get(i).toString();
                        if (j < colcount - 1)
                            out = out + "\t";
                    }
                    j++;
                }
                bout.add(out);
            } catch (Exception e) {
                // On an exception a message is shown, and only the partial text of the current row
                // is returned.
                if (copy == 0)
                    Toast.makeText(getApplicationContext(), "Error Dataexport", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), "Error Copy", Toast.LENGTH_SHORT).show();
                return out;
            }

            StringBuilder sb = new StringBuilder();
            for (String s : bout) {
                sb.append(s);
            }
            out = (sb.toString());
        return out;
    }

    /**
     * Opens the system document picker for a new file with an empty suggested name; the result
     * comes back through onActivityResult with CREATE_FILE_REQUEST_CODE. Callers set doBitmap
     * first to choose what gets written.
     */
    public void createFile() {
        String outfile = "";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, outfile);
        startActivityForResult(intent, CREATE_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a confirmed pick. The read and write grants returned with the result are
        // kept as a persistable permission before writing.
        if (requestCode == CREATE_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                uri = data.getData();

                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                getContentResolver().takePersistableUriPermission(uri, takeFlags);

                writeToFileExport(uri);
            }
        }
    }

    private void writeToFileExport(Uri uri) {
        try {
            // Mode "wt" opens the document for writing and truncates it. Text is written in the
            // platform default charset and the bitmap as a JPEG at quality 95; exceptions are
            // printed and otherwise ignored.
            OutputStream outputStream = getContentResolver().openOutputStream(uri, "wt");
            if (!doBitmap) {
                String FileOuttext = Rosql.FileOuttext;
                if (outputStream != null) {
                    outputStream.write(FileOuttext.getBytes());
                    outputStream.close();
                }
            } else {
                if (outputStream != null) {
                    tableGen.saveBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                    outputStream.close();
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void DoWrite() {
        if (!(new File(Environment.getExternalStorageDirectory() + "/RoSql").exists())) {
            new File(Environment.getExternalStorageDirectory() + "/RoSql").mkdir();
        }
        if (!(new File(Environment.getExternalStorageDirectory() + "/RoSql/data").exists())) {
            new File(Environment.getExternalStorageDirectory() + "/RoSql/data").mkdir();
        }
        if (new File(expfile).exists()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("File exists - overwrite ?");
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SetWaitText(statcontext);
                                    FWrite(0);
                                    EndWaitText();
                                }

                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        } else
            FWrite(0);
    }

}
