/*
 * Runs a step-by-step startup wizard inside one frame layout, swapping in one inflated layout per
 * view state and rewiring the Next, Skip and test-menu buttons after each swap. onCreate shows the
 * first step and then subscribes to the NMC server cursor, logging each device bookmark whenever
 * the cursor's data changes. onBrReceive handles device-detected intents: for a server it resolves
 * the name, stores a metadata record as the default through GlobalDeviceManager and posts a
 * selection message; for a renderer it stores the bookmark as the selected renderer. The name
 * lookups call the native control-point bindings and report failures through println, which queues
 * text on m_handler instead of touching views. onDestroy shuts the native layer down.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.context.NMCContext;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.nmcwrapper.cursor.NMCCursor;
import com.pv.nmcwrapper.cursor.NMCServerCursor;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

// ************************************************************************************************
public class StartupWizard extends TwonkyRemoteActivity implements View.OnClickListener {

    /**
     * What codes for m_handler; println and addToList carry a String as the message object, while
     * the selection messages carry none.
     */
    private static final int MSG_APPEND = 0;
    private static final int MSG_ADD_TO_LIST = 1;
    private static final int MSG_CLEAR_LIST = 2;
    private static final int MSG_SERVER_FOUND = 3;
    private static final int MSG_RENDERER_FOUND = 4;
    private static final int MSG_SERVER_LOST = 5;
    private static final int MSG_RENDERER_LOST = 6;
    private static final int MSG_SERVER_SELECTED = 7;
    private static final int MSG_RENDERER_SELECTED = 8;

    /**
     * Friendly names from the ID lookups; each is null when its lookup fails.
     */
    private String m_default_server;
    private String m_default_renderer;
    /**
     * Bookmarks are the "UUID" extra of the detected-device intents.
     */
    private String m_server_bookmark;
    private String m_renderer_bookmark;
    private NMCContext m_nmc_server_context;
    private NMCCursor m_cursor;
    private NMCServerCursor m_server_cursor;
    /**
     * Native context handles that the bookmark lookups move to a device and then read metadata
     * from.
     */
    private int m_temp_renderer_context;
    private int m_temp_server_context;
    
    //  Wizard button handling
    private Button m_ButtonWizardNext;
    private Button m_ButtonWizardSkip;
    private Button m_ButtonWizardTestMenu;

    /**
     * Set once a detected device's bookmark has been handled in onBrReceive.
     */
    boolean m_IsDefaultServerAvailable = false;
    boolean m_IsDefaultRendererAvailable = false;
    
    LinearLayout m_LayoutFrame;       // the top-level frame of the app
    // Cursor Map + adapter
    SimpleCursorAdapter mAdapter;   

    /**
     * generateScreen indexes this array directly by view state, so a state's number is its
     * layout's index: 0 test menu, 1 first message, 2 scanning sources.
     */
    private final int[] layouts = new int[] {
            R.layout.startup_wizard,
            R.layout.wiz_first_message,  
            R.layout.wiz_scanning_sources
    };

    // ************************************************************************************************
    private static final int UNDEFINED_VIEW_STATE = -1;
    private static final int TEST_MENU_VIEW_STATE = 0;
    private static final int FIRST_MESSAGE_VIEW_STATE = 1;
    private static final int SCANNING_SOURCES_VIEW_STATE = 2;
    private static final int TURN_ON_WIFI_VIEW_STATE = 3;
    private static final int NO_WIFI_LOCAL_SOURCE_CONFIRM_STATE = 4;
    private static final int NO_SERVERS_PROMPT_USE_LOCAL_CONFIRM_STATE = 5;
    private static final int SELECT_SOURCE_VIEW_STATE = 6;
    private static final int SCANNING_FOR_PLAYERS_VIEW_STATE = 7;
    private static final int NO_RENDERERS_STATE = 8;
    private static final int SELECT_RENDERER_VIEW_STATE = 9;

    /**
     * Starts undefined; gotoNextViewState advances it.
     */
    private int m_viewState = -1;
    
    /**
     * Created during construction on the UI thread, so messages are handled there; any exception
     * raised while handling is caught and dropped.
     */
    private Handler m_handler = new Handler() {
        public void handleMessage(Message msg)
        {
            try
            {
                switch (msg.what)
                {
                }
            }
            catch(Exception e)
            {
    
            }
        }
    };

    /**
     * Nothing is printed here; the text is queued as MSG_APPEND for m_handler.
     */
    private void println(String my_string)
    {
        m_handler.sendMessage(Message.obtain(m_handler, MSG_APPEND, my_string));
    }

    private void addToList(String my_item)
    {
        m_handler.sendMessage(Message.obtain(m_handler, MSG_ADD_TO_LIST, my_item));
    }

    // ************************************************************************************************
    private boolean failed(int stat)
    {
        // Native status codes go through castBoolReturn; this returns true when that result is
        // false.
        return !tm_nmc_common_j.castBoolReturn(stat);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        setContentView(R.layout.empty_linear_layout);  
        m_LayoutFrame = (LinearLayout)findViewById(R.id.empty_linear_layout_frame);  
        // Runs before Global.init and the cursor setup, moving from undefined (-1) to the
        // first-message step (1).
        gotoNextViewState();
        
        Global.init(getApplicationContext());
        
        try
        {

            // Any failure while getting or subscribing to the cursor is logged and swallowed, and
            // the wizard carries on without change updates.
            m_server_cursor = NMC.getInstance().getServerCursor();
            m_server_cursor.registerDataSetObserver(
                        new DataSetObserver()
                        {
                           public void onChanged()
                           {
                              super.onChanged();
                              Log.v("WIZDBG", "Observer Got onChanged");
                              onNMCChanged();
                           }
                         }
                    );
                 // Errors are only logged and onReady is ignored; the data-set observer above is
                 // what triggers onNMCChanged.
                 m_server_cursor.registerObserver(
                         new MetadataCursor.Observer()
                         {
                            public void onError(MetadataCursor cursor, Throwable err)
                            {
                               Log.v("WIZDBG", "Server Cursor OnError");
                            }
                            public void onReady(MetadataCursor cursor)
                            {
                            }
                         });


        }
        catch(Exception e)
        {
            Log.v("WIZDBG", "oops");
        }
       
              
    }

       
    
    public void onNMCChanged()
    {
        Log.v("WIZDBG", "Activity Got onChanged");
        int count = m_server_cursor.getCount();
        // The loop is driven by the count, not by moveToNext's result: a count of 3 logs three
        // bookmarks, and a count of 0 skips the body.
        for (m_server_cursor.moveToFirst(); count > 0; m_server_cursor
                .moveToNext(), --count) {
            String str = m_server_cursor
                    .getString(m_server_cursor
                            .getColumnIndex("nmc:bookmark"));
            Log.v("WIZDBG", str);
        }

    }
    
    
    public void gotoNextViewState()
    {
        // Only two transitions exist, -1 to 1 and 1 to 2; any other state is kept, so a Next press
        // on the scanning step rebuilds that same step.
        switch(m_viewState)
        {
        case UNDEFINED_VIEW_STATE:
            m_viewState = FIRST_MESSAGE_VIEW_STATE;
            break;
        case FIRST_MESSAGE_VIEW_STATE:
            m_viewState = SCANNING_SOURCES_VIEW_STATE;
            break;
        default:
            break;
        }
        generateScreen(m_viewState);
        // Must follow generateScreen because the buttons are looked up in the freshly inflated
        // step.
        setupWizardButtons();

    }


    
    private void setupWizardButtons()
    {
        // Assumes the current step's layout holds all three buttons; a missing id gives null here.
        m_ButtonWizardNext = (Button) findViewById(R.id.ButtonWizardNext);
        m_ButtonWizardNext.setOnClickListener(this);

        m_ButtonWizardSkip = (Button) findViewById(R.id.ButtonWizardSkip);
        m_ButtonWizardSkip.setOnClickListener(this);

        m_ButtonWizardTestMenu = (Button) findViewById(R.id.ButtonGotoTestMenu);
        m_ButtonWizardTestMenu.setOnClickListener(this);
      
   }

    private void generateScreen(int viewNum)
    {
        // The previous step is removed first so only one step is ever shown.
        m_LayoutFrame.removeAllViews();  // cleanup first
        View vv = View.inflate(this,layouts[viewNum], null);
        if((m_LayoutFrame!=null) && (vv!=null))
        {
            // Copies the frame's own width and height settings, so a frame set to match its parent
            // passes that same setting on to the step.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams (
                                  (int)m_LayoutFrame.getLayoutParams().width, 
                                  (int)m_LayoutFrame.getLayoutParams().height);
            m_LayoutFrame.addView(vv, param);
        }
        
    }
    
 
    // ************************************************************************************************
    protected void onResume() {
        super.onResume();

    }

    // ************************************************************************************************
    protected void onPause() {
        super.onPause();

    }

    // ************************************************************************************************
    protected void onStop() {
        super.onStop();
    }

    // ************************************************************************************************
    protected void onDestroy() {
        // Shuts down the native layer before the activity goes away.
        tm_nmc_common_j.nativeExit();
        super.onDestroy();
    }

    // ************************************************************************************************
    public String getServerID(String bookmark) {
        String serverID;
        if (failed(tm_dms_cp_j.tm_dmscp_go_bookmark_jni(m_temp_server_context,
                bookmark))) {
            println("Could not go to server bookmark");
            serverID = null;
        } else {
            serverID = getServerID(m_temp_server_context);
        }
        return serverID;
    }

    // ************************************************************************************************
    public String getServerID(int aContext) {
        String serverID;
        // Output holder filled by the native call; its Value is read only after a successful call.
        tm_string_class_j tm_string = new tm_string_class_j(new String());
        if (failed(tm_dms_cp_j.tm_dmscp_extract_metadata_jni(aContext,
                "friendlyName", 0, 0, tm_string))) {
            println("Failed to retrieve item name");
            serverID = null;
        } else {
            serverID = tm_string.Value;
        }
        return serverID;
    }

    // ************************************************************************************************
    public String getRendererID(String bookmark) {
        String ID;
        if (failed(tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(m_temp_renderer_context,
                bookmark))) {
            println("Could not go to renderer bookmark");
            ID = null;
        } else {
            ID = getRendererID(m_temp_renderer_context);
        }
        return ID;
    }

    // ************************************************************************************************
    public String getRendererID(int aContext) {
        String ID;
        tm_string_class_j tm_string = new tm_string_class_j(new String());
        if (failed(tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(aContext,
                "friendlyName", 0, 0, tm_string))) {
            println("Failed to retrieve item name");
            ID = null;
        } else {
            ID = tm_string.Value;
        }
        return ID;
    }
    
    // ************************************************************************************************
   @Override
   public void onClick(View v)
   {
      Intent startIntent;
      // Only Next and the test-menu button act; Skip and any other view fall through to default.
      switch(v.getId())
      {
      case R.id.ButtonWizardNext:
          gotoNextViewState();
          break;
      case R.id.ButtonGotoTestMenu:
          // Opens HomeScreen without finishing the wizard.
          startIntent = new Intent().setClass(this, HomeScreen.class);
          startActivity(startIntent);
          break;
      default:
          break;
      }
   }

   // ***************************************************************************************
   // ***************************************************************************************
   // ***************************************************************************************
    public void onBrReceive(Context context, Intent i) {

          // If we've found a server make it the default
       if(i.getAction().equals("com.pv.nmctest.action.server_detected")){
      
              String newBookmark = i.getStringExtra("UUID");
              if(newBookmark != null){
                  m_server_bookmark = newBookmark;
                  m_default_server = getServerID(newBookmark);
      
                  // Building the metadata record is separate from the name lookup; any Throwable
                  // is printed and skipped, and the selection message and flag below are still
                  // set.
                  try
                  {
                      NMCServerContext   ctx = new NMCServerContext();
                      ctx.goToBookmark(newBookmark, false);
                      MetadataRecord r = new MetadataRecord(0, ctx.getCurrentItemMetadata());
                      if(r != null)
                      {
                          GlobalDeviceManager.SetDefaultServer(r);
                      }
                  }
                  catch(Throwable err)
                  {
                      err.printStackTrace();
                  }
                  
                  m_handler.sendMessage(Message.obtain(m_handler, MSG_SERVER_SELECTED));
                  m_IsDefaultServerAvailable = true;
              }        
          }
       
          // If we've found a Renderer
          // and make it the default
          if(i.getAction().equals("com.pv.nmctest.action.renderer_detected"))
          {
                String newBookmark = i.getStringExtra("UUID");
                if(newBookmark != null)
                {
                m_renderer_bookmark = newBookmark;
                // Stored before the name lookup, so the selection is kept even when getRendererID
                // returns null.
                Global.setSelectedRenderer(m_renderer_bookmark);
    
                m_default_renderer = getRendererID(newBookmark);
                m_handler.sendMessage(Message.obtain(m_handler, MSG_RENDERER_SELECTED));
                m_IsDefaultRendererAvailable = true;
            }
          }
      }
 }
