/*
 * First-run screen: tapping the splash button goes straight to server selection when Wi-Fi is
 * available, otherwise it shows library instructions and arms a timer that opens a no-WiFi
 * ErrorDialogBox after three seconds. The dialog reports the user's choice back through
 * onErrorDialogClick. Choosing Wi-Fi settings sets a flag that onResume acts on by moving to
 * server selection, while declining restarts the splash screen. The timer is cancelled in onPause
 * and re-armed in onResume only while the instructions are showing and no dialog has been created
 * yet.
 */
package com.pv.twonkyremote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pv.utils.Log;

public class FirstTimeScreen extends TwonkyRemoteActivity
{
	public static final String TAG = "FirstTimeScreen";
    /**
     * Delay in milliseconds, so the no-WiFi dialog appears 3 seconds after the instructions are
     * shown.
     */
    public static final int NO_WIFI_ERROR_DIALOG_TIMEOUT = 3000;

    TextView btnSplash;  
    ListView mList;
    
    boolean isServerInstructionsShowing = false;
    
    public static final String USER_DECLINED_WIFI = "UserDeclinedWifi";		
    /**
     * Set when the user picks the Wi-Fi settings button; onResume checks it after the user returns
     * from settings.
     */
    boolean isUserSelectedYesToWifi = false;
    
    private ErrorDialogBox mErrorDialogBox;
	Handler mTimoutHandler;
    Runnable mTimeoutRunner;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_time_screen);
        setupButtons(); 
    }        
    
    void setupButtons()
    {
       	btnSplash = (TextView) findViewById(R.id.splashScreenButton);
       	if (btnSplash != null)
       	{
           	btnSplash.setOnClickListener(
           			new View.OnClickListener()
           			{
            	    	public void onClick(View v) 
            	    	{
            	    		// Wi-Fi availability is checked at tap time, so the same button can
            	    		// lead either to server selection or to the instructions.
            	    		if (TwonkyRemoteApplication.isWifiAvailable())
						    {
							    launchSelectServer();
						    }
						    else
						    {
							    showSelectLibraryInstructions();
						    }
            	    	}
           			}
           			);
        }    	    
    }	
       

    public void launchSelectServer()
    {
 	    Intent x = new Intent( this, SelectServer.class );
 	    // Mode 0 is passed to SelectServer, and finish() removes this screen so Back does not
 	    // return to it.
 	    x.putExtra("ServerSelectionMode", 0);
 	    startActivity(x);
	    finish();      
    }
    
    public void launchSplashForAutoConnectToLocalDevices()
    {
 	    Intent x = new Intent( this, SplashScreen.class );
 	    // The extra tells SplashScreen that the user declined to enable Wi-Fi.
 	    x.putExtra( USER_DECLINED_WIFI, true );
 	    startActivity(x);
	    finish();
    }
         
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
    	if( menu != null )
    	{
    		// Clearing first keeps repeated prepare calls from adding the inflated items twice.
    		menu.clear();
    	}
		
		// Add our selections from the xml description
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.start_up_menu, menu);
        
		return true;
	}	
    
    @Override
    public boolean onOptionsItemSelected(
    		MenuItem item) 
    {
    	boolean retval = false;
	
    	switch( item.getItemId() )
    	{
	    	case R.id.settings:
		        Intent settingsScreen = new Intent( this, SettingsScreen.class);
		        startActivity(settingsScreen);
				retval = true;
		        break;
	
		    case R.id.help:
		   	    Intent i = new Intent( this, Help.class );
		   	    startActivity( i );
				retval = true;
		        break;
		        
	    	case R.id.exit:
	    		TwonkyRemoteApplication.getInstance().exit(this);
				retval = true;
	    		break;
    	}
		
    	return retval;
    }      

    public void showSelectLibraryInstructions()
    {
		setVisible(R.id.libraryWizardInstruction, View.VISIBLE);
		setVisible(R.id.device_list_panel, View.INVISIBLE);
		setVisible(R.id.connectbtn_holder, View.INVISIBLE);
	
		// Each call makes a new Handler and Runnable, and the cancel path removes only the latest
		// runnable.
		initNoWifiDialogBoxTimer();
		isServerInstructionsShowing = true;
    }    

	void setVisible( int resID, int visibility )
	{
		View v = findViewById( resID );
		if (v != null)
		{
			v.setVisibility( visibility );
		}   	
	}
	
	/**
	 * Any earlier dialog is dismissed before a new one is built, so only one no-WiFi dialog is on
	 * screen.
	 */
	public void showNoWiFiDialogBox()
	{
		// See if a previous dialog box needs to be closed
		if (mErrorDialogBox != null)
		{
			mErrorDialogBox.dismiss();
		}	
					
		// Construct a new error dialog
		mErrorDialogBox = new ErrorDialogBox(this);
		
		// Show the NO WiFi Dialog
		mErrorDialogBox.showDialog(ErrorDialogBox.DIALOG_TYPE_CLOSE_RESTART_NO_WIFI, null, null, false);
	}

	public void closeErrorDialogBox()
	{
		// See if the error dialog box is being displayed
		if (mErrorDialogBox != null)
		{
			// Close the previous dialog box
			mErrorDialogBox.dismiss();
		}
	}
	
	@Override
	public void onErrorDialogClick( int aAction )
	{
		Log.d(TAG, "onErrorDialogClick");
    	// Only the two Wi-Fi actions are handled here; other actions are ignored.
    	switch( aAction )		
		{
    		case ErrorDialogBox.DIALOG_ACTION_LAUNCH_WIFI_MANAGER:
    			// Show the wifi manager to allow the user to enable wifi
    			Intent in = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
    		    startActivity( in );			
        		// The switch to server selection waits for onResume, after the user comes back
        		// from the settings screen.
        		isUserSelectedYesToWifi = true;		

				break;
				
			case ErrorDialogBox.DIALOG_ACTION_IGNORE_WIFI_WARNING:
				// Now, restart the Splash activity to look for local devices that may be available
				launchSplashForAutoConnectToLocalDevices();
				break;
		}
	}

    void initNoWifiDialogBoxTimer()
    {
		mTimoutHandler = new Handler();
		mTimeoutRunner = new Runnable()
							{
								public void run()
								{
									showNoWiFiDialogBox();
								}
							};
						
		// Start the timer to show the no WiFi dialog
		mTimoutHandler.postDelayed(mTimeoutRunner, NO_WIFI_ERROR_DIALOG_TIMEOUT );
    }  
    
    void cancelNoWifiDialogBoxTimer()
    {
    	if( mTimoutHandler != null )
    	{
        	// Remove any pending display of the no WiFi dialog
        	mTimoutHandler.removeCallbacks(mTimeoutRunner);
    	}
    }
	
	@Override
	public void onResume() 
	{
		super.onResume();

		if( isUserSelectedYesToWifi )
		{
			launchSelectServer();
		}		
		else if( isServerInstructionsShowing )
		{
			// Once a dialog has been created, resuming does not schedule it again, even if that
			// dialog was dismissed.
			if( mErrorDialogBox == null )
			{
				initNoWifiDialogBoxTimer();
			}
		}
	}

    @Override
    public void onPause() 
    {
        super.onPause();
		// Cancelling here stops the dialog from being posted while the screen is not in front.
		cancelNoWifiDialogBoxTimer();
    }

}
