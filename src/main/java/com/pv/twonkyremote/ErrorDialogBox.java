package com.pv.twonkyremote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.pv.utils.Log;

/**
 * Builds and shows one AlertDialog at a time for the owning activity. The builder is kept between
 * calls and only dropped in handleClick, so titles, messages and buttons set since the last click
 * all end up on the next dialog shown.
 */
public class ErrorDialogBox
{
	/*
	 * The activity that owns this dialog
	 * 
	 */
	TwonkyRemoteActivity mParentActivity;

	/*
	 * Type of Error dialog box. This determines the title, description and buttons
	 * on the dialog box.
	 *
	 */
	public static final int DIALOG_TYPE_GENERIC = 0;
	public static final int DIALOG_TYPE_CLOSE_OR_RESTART = 1;
	public static final int DIALOG_TYPE_CLOSE_RESTART_OR_RETRY = 2;
	public static final int DIALOG_TYPE_CLOSE_RESTART_NO_WIFI = 3;
	public static final int DIALOG_TYPE_MESSAGE_WITH_SINGLE_CLOSE_BUTTON = 4;
	
	/**
	 * Only showDialog records this; calling a showAs method directly leaves the previous type in
	 * place.
	 */
	private int mDialogType;
	
	/*
	 * Actions associated with the dialog buttons
	 * 
	 */
	public static final int DIALOG_ACTION_NONE = 0;
	public static final int DIALOG_ACTION_CLOSE_APP = 1;
	public static final int DIALOG_ACTION_RESTART_APP = 2;
	public static final int DIALOG_ACTION_RETRY = 3;
	public static final int DIALOG_ACTION_LAUNCH_WIFI_MANAGER = 4;
	public static final int DIALOG_ACTION_RETRY_WIFI = 5;
	public static final int DIALOG_ACTION_LAUNCH_APPLICATIONS_MANAGER = 6;
	public static final int DIALOG_ACTION_RETRY_START_TMS = 7;
	public static final int DIALOG_ACTION_IGNORE_WIFI_WARNING = 8;

	/**
	 * The listeners read these fields when clicked, not when added, so a later setButtons call
	 * changes what buttons already on the builder do.
	 */
	int mPositiveButtonEvent;
	int mNegativeButtonEvent;
	int mNeutralButtonEvent;
	int mBackButtonEvent;
	boolean mIsShowing;
	Runnable mRetryAction;

	public AlertDialog.Builder mDialogBuilder = null;
	private Dialog mDialog = null;

	/*
	 * Constructor
	 *  
	 */
	public ErrorDialogBox( TwonkyRemoteActivity aActivity )
	{
		mParentActivity = aActivity;
	}

	/*
	 * Initialize the internal data that is necessary for displaying the dialog box. 
	 * 
	 */
	
	boolean init()
	{
		// Lazily creates the builder. Returns false only when there is no parent activity, and
		// every setter then silently does nothing.
		boolean result = true;
		if( mParentActivity == null )
		{
			result =  false;
		}
		else
		{
			if( mDialogBuilder == null )
			{
				mDialogBuilder = new AlertDialog.Builder( mParentActivity );
				if( mDialogBuilder == null )
				{
					result = false;
				}
			}
		}
		
		return result;
	}
	
	public int getDialogType()
	{
		return mDialogType;
	}
	
	/*
	 * Show an error dialog.
	 * 
	 * 
	 */
	public void showDialog( int aDialogType, String aMessage, String aTitle, boolean bShowRetryButton  )
	{
		// DIALOG_TYPE_GENERIC and any unlisted type only record the type and show nothing. The
		// no-WiFi type ignores aMessage and aTitle.
		mDialogType = aDialogType;
		switch( aDialogType )
		{
		case DIALOG_TYPE_GENERIC:
			break;
			
		case DIALOG_TYPE_CLOSE_OR_RESTART:
			showAsFatalErrorDialog( aMessage, aTitle, false  );
			break;
			
		case DIALOG_TYPE_CLOSE_RESTART_OR_RETRY:
			showAsFatalErrorDialog( aMessage, aTitle, true );
			break;

		case DIALOG_TYPE_CLOSE_RESTART_NO_WIFI:
			showAsNoWiFiErrorDialog( bShowRetryButton );	
			break;

		case DIALOG_TYPE_MESSAGE_WITH_SINGLE_CLOSE_BUTTON:
			showAsErrorMessageWithCloseButtonDialog( aMessage );		
			break;
		}
		
	}
	
	public void showAsFatalErrorDialog( String aErrorMessage, String aTitle, boolean bShowRetryButton  )
	{
		// Set the title 
		this.setTitle( aTitle );

		if( aErrorMessage != null )
		{
			// Already a message specified. Use the existing message
			this.setMessage( aErrorMessage );	
		}
		else
		{
			// Set the default error message if none was specified
			this.setMessage(R.string.fatalErrorGenericMessage);		
		}
		
		// Add the button actions
		if( bShowRetryButton )
		{
			// Retry goes in the neutral slot. Passing -1 leaves a slot empty, and the back key
			// closes the app.
			this.setButtons(R.string.btnQuit,
							ErrorDialogBox.DIALOG_ACTION_CLOSE_APP,
							-1,
							0,
							R.string.btnRetry,
							ErrorDialogBox.DIALOG_ACTION_RETRY,	
							ErrorDialogBox.DIALOG_ACTION_CLOSE_APP);	
		}
		else
		{
			this.setButtons(R.string.btnQuit,
					ErrorDialogBox.DIALOG_ACTION_CLOSE_APP,
					-1,
					0,
					-1,
					0,	
					ErrorDialogBox.DIALOG_ACTION_CLOSE_APP);			
		}			
		
		// Show the fatal error dialog box
		this.show();
	}
	
	public void showAsNoWiFiErrorDialog( boolean bShowRetryButton )
	{
		// Set the title 
		this.setTitle(R.string.noWiFiErrorTitle);

		// Set the message
		this.setMessage( R.string.noWiFiErrorMessage );   
		
		// Set the buttons
		this.setButtons(R.string.btnYes,
						ErrorDialogBox.DIALOG_ACTION_LAUNCH_WIFI_MANAGER,
						R.string.btnNo,	
						ErrorDialogBox.DIALOG_ACTION_IGNORE_WIFI_WARNING,
						-1,
						0,
						ErrorDialogBox.DIALOG_ACTION_IGNORE_WIFI_WARNING );
		
		// Show the Dialog
		this.show();
	}

	public void showAsPromptUninstallErrorDialog()
	{
		// Set the title 
		this.setTitle(R.string.uninstallTmsTitle);

		// Set the message
		this.setMessageUsingApplicationName( R.string.uninstallTmsMsg );  
		
		// Add the button actions
		this.setButtons(R.string.btnQuit,
						ErrorDialogBox.DIALOG_ACTION_CLOSE_APP,
						R.string.gotoUninstall,	
						ErrorDialogBox.DIALOG_ACTION_LAUNCH_APPLICATIONS_MANAGER,
						-1,
						0,
						ErrorDialogBox.DIALOG_ACTION_CLOSE_APP);		
		
		// Show the dialog box
		this.show();
	}

	public void showAsErrorMessageWithCloseButtonDialog( String aMsg )
	{
		// Set the title 
		this.setTitle(R.string.nonFatalErrorTitle);

		// Set the message
		this.setMessage( aMsg );  

		// Add the button actions
		this.setButtons(-1,
						0,
						R.string.btnOK,	
						ErrorDialogBox.DIALOG_ACTION_NONE,
						-1,
						0,
						ErrorDialogBox.DIALOG_ACTION_NONE);
				
		// Show the Dialog
		this.show();
	}
	
	public void showAsUnableToStartServerDialog( String tmsErrorMessage ) 
	{
		// Set the title 
		this.setTitle(R.string.unableToStartTmsTitle);

		// Set the message
		if( TextUtils.isEmpty( tmsErrorMessage ))
		{
			// A null or empty server message falls back to the default text with the app name
			// filled in.
			this.setMessageUsingApplicationName( R.string.unableToStartTmsMsg );  
		}
		else
		{
			this.setMessage( tmsErrorMessage );  
		}
		
		// Add the button actions
		this.setButtons(R.string.btnQuit,
						ErrorDialogBox.DIALOG_ACTION_CLOSE_APP,
						R.string.btnRetry,	
						ErrorDialogBox.DIALOG_ACTION_RETRY_START_TMS,
						-1,
						0,
						ErrorDialogBox.DIALOG_ACTION_CLOSE_APP);		
		
		// Show the dialog box
		this.show();
	}
	
	/*
	 * Add the title to this Dialog Box
	 * 
	 */
	public void setTitle( int aID )
	{
		if( init() )
		{
			mDialogBuilder.setTitle( aID );
		}
	}

	/*
	 * Add the title to this Dialog Box
	 * 
	 */
	public void setTitle( String aString )
	{
		if( init() )
		{
			mDialogBuilder.setTitle( aString );
		}
	}

	/*
	 * Add the error message to this Dialog Box
	 * 
	 */
	public void setMessage( int aID )
	{
		if( init() )
		{
			mDialogBuilder.setMessage( aID );
		}
	}

	/*
	 * Add the error message to this Dialog Box
	 * 
	 */
	public void setMessage( String aString )
	{
		if( init() )
		{
			mDialogBuilder.setMessage( aString );
		}
	}

	/*
	 * Add the buttons to this dialog box
	 * 
	 */
	public void setButtons( int aPositiveButtonStringID, int	aPositiveButtonEvent,
							int aNegativeButtonStringID, int aNegativeButtonEvent,
							int aNeutralButtonStringID, int	 aNeutralButtonEvent, 
							int aBackButtonEvent )
	{
		// Store the events
		mPositiveButtonEvent = aPositiveButtonEvent;
		// Events are stored before init, so they are kept even when no builder can be made.
		mNegativeButtonEvent = aNegativeButtonEvent;
		mNeutralButtonEvent =  aNeutralButtonEvent;
		mBackButtonEvent = aBackButtonEvent;

		
		if( init() )
		{
			// A negative string id adds no button. A button added earlier to the same builder
			// stays, because the builder is not reset here.
			if( aPositiveButtonStringID >=0 )
			{
				mDialogBuilder.setPositiveButton( aPositiveButtonStringID, 
													new DialogInterface.OnClickListener()
													{
														public void onClick( DialogInterface dlg, int which )
														{
															handleClick( mPositiveButtonEvent );
														}
													}
								);
			}
			
			if( aNegativeButtonStringID >=0 )
			{
				mDialogBuilder.setNegativeButton( aNegativeButtonStringID, 
													new DialogInterface.OnClickListener()
													{
														public void onClick( DialogInterface dlg, int which )
														{
															handleClick( mNegativeButtonEvent );
														}
													}
								);
			}

			if( aNeutralButtonStringID >=0 )
			{
				mDialogBuilder.setNeutralButton( aNeutralButtonStringID, 
													new DialogInterface.OnClickListener()
													{
														public void onClick( DialogInterface dlg, int which )
														{
															handleClick( mNeutralButtonEvent );
														}
													}
								);
			}

			// Add a back button press action
			mDialogBuilder.setOnKeyListener( new DialogInterface.OnKeyListener()
											{
												public boolean onKey( DialogInterface dlg, 
																		int keyCode,
																		KeyEvent event)
												{
													if( keyCode == KeyEvent.KEYCODE_BACK
															&& event.getAction() == KeyEvent.ACTION_UP )
													{
														// The key listener receives every key event for the
														// back key, so only the key release reaches
														// handleClick.
														handleClick( mBackButtonEvent );
													}
													// Returning false leaves normal back handling in
													// place, so the dialog is still cancelled after the
													// action runs.
													return false;
												}
											}		
							);
		}		
	}
	
	public void handleClick( int aAction )
	{
		// Drop the builder so the next dialog is built from scratch
		mDialogBuilder = null;
		mDialog = null;
		mIsShowing = false;
		// The builder is cleared before the action runs, because the action may build and show
		// another dialog on this object.
		switch( aAction )
		{
		case DIALOG_ACTION_CLOSE_APP:
			TwonkyRemoteApplication.getInstance().exit(mParentActivity);
			break;
			
		case DIALOG_ACTION_RESTART_APP:
			// Shutdown the TMS
			TwonkyRemoteApplication.getInstance().shutdown(mParentActivity);			
			// Self restart
			TwonkyRemoteApplication.getInstance().restart(mParentActivity);
			break;
			
		case DIALOG_ACTION_RETRY_START_TMS:
			// Retry start of TMS
			if( mParentActivity instanceof SplashScreen )
			{
				((SplashScreen)mParentActivity).retryStartTMS();
			}
			break;

		// Every action not handled here, including NONE, is passed to the activity.
		default:
			mParentActivity.onErrorDialogClick( aAction);
			break;
		}
		
		// Close the error activity
		if( mParentActivity instanceof ErrorDialogActivity )
		{
			// When the host is the dedicated error activity, every action ends it.
			mParentActivity.finish();
		}
	}

	/*
	 * Show the dialog
	 * 
	 */
	public void show()
	{
		// This also catches the failure when init never created a builder. After any failure
		// mIsShowing stays false.
		try
		{
			mDialog = mDialogBuilder.show();
			mIsShowing = true;
		}
		catch( Exception e )
		{
			Log.d("TMS", "Exc:" + e.toString());
			mIsShowing = false;
		}		
	}
	
	public void dismiss()
	{
		// Safe to call repeatedly; the dialog reference is cleared after the first dismiss.
		if( mDialog != null )
		{
			mDialog.dismiss();
			mDialog = null;
		}
		mIsShowing = false;
	}
	
	public boolean isShowing()
	{
		return mIsShowing;
	}
	
	private void setMessageUsingApplicationName(int msgID)
	{
		// The message resource is used as a format string, with the secondary app name as its only
		// argument.
		setMessage(String.format(mParentActivity.getString(msgID), mParentActivity.getString(R.string.secondary_app_name)));
	}	
}
