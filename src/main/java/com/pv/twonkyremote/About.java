/*
 * Shows the About screen: the app name, the package's version name and code, and the string that
 * tm_dms_cp_j.tm_dmscp_ioctl_jni returns for "GetNMCVersion". The versions are refilled in
 * onResume each time the activity comes to the foreground. adjustLayoutForLogo compacts the text
 * and resizes the background image for heights below a fixed threshold, keeping the image size
 * even.
 */
package com.pv.twonkyremote;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

public class About extends TwonkyRemoteActivity
{
	/**
	 * Heights below this value, other than zero, switch adjustLayoutForLogo to the compact layout.
	 */
	private final int EXPECTED_HEIGHT_ON_QVGA_DISPLAY = 90;
	private final int MDPI_DISPLAY_WIDTH = 320;
	
	/**
	 * Added to the given height to get the background image height.
	 */
	private final int DEFAULT_MARGIN_SPECIFIED_IN_LAYOUT = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_twonky);
		
		TextView myText = (TextView)findViewById(R.id.about_version);
		if (myText != null)
		{
			myText.append(" ");
			myText.append(getString(R.string.app_name));
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// If the package lookup fails, the text reads "null - 0", because getVersionName returns
		// null and getVersionCode returns 0.
		TextView myText = (TextView)findViewById(R.id.about_appversion);
		if (myText != null)
			myText.setText(getVersionName() + " - " + getVersionCode().toString());

		tm_string_class_j nmcVersion = new tm_string_class_j(new String());
		tm_int32_class_j status = new tm_int32_class_j(0);
		// status.Value is passed as a plain int, and nmcVersion.Value is shown unchanged
		// afterward, so it stays empty unless the call sets it.
		tm_dms_cp_j.tm_dmscp_ioctl_jni(status.Value, "GetNMCVersion", 0, nmcVersion);		
		
		TextView libVersion = (TextView)findViewById(R.id.about_libversion);
		if (libVersion != null)
			libVersion.setText(nmcVersion.Value);

		// LinkMovementMethod makes any links in these texts clickable.
		TextView tv = (TextView)findViewById(R.id.tv_about_twonky);
		if (tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		tv = (TextView)findViewById(R.id.lib_info_txt);
		if (tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public String getVersionName()
	{
		String versionName = null;
		
		try
		{		
			ComponentName comp = new ComponentName(this, About.class);
			PackageInfo pInfo = getPackageManager().getPackageInfo(comp.getPackageName(),0);
			versionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// version name stays null
		}
		return versionName;
	}

	public Integer getVersionCode()
	{
		Integer versionCode = 0;
		
		try
		{
			ComponentName comp = new ComponentName(this, About.class);
			PackageInfo pInfo = getPackageManager().getPackageInfo(comp.getPackageName(),0);
			versionCode = pInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// version code stays 0
		}
		return versionCode;
	}
	
	/**
	 * Only height and aspectRatio are read, and a height of zero leaves the layout unchanged.
	 */
	public void adjustLayoutForLogo(float aspectRatio, int originalWidth, int originalHeight, int width, int height)
	{		
		if ( height < EXPECTED_HEIGHT_ON_QVGA_DISPLAY && height != 0)
		{
			TextView tv = (TextView)findViewById(R.id.tv_about_moreinfo); 
			LinearLayout.LayoutParams params =
				(LinearLayout.LayoutParams)tv.getLayoutParams();
			
			params.topMargin = 0;
			tv.setLayoutParams(params);
			tv.setTextSize(12);
			
			tv = (TextView)findViewById(R.id.tv_about_twonky);
			tv.setTextSize(12);

			ImageView iv = (ImageView)findViewById(R.id.about_background);
			
			/*
			 * Now resize background image if needed
			 * Values are hardcoded, maybe should be transition to dip or something similar?
			 */
			ViewGroup.LayoutParams params1 = iv.getLayoutParams();
			// For example, height 70 and aspectRatio 1.5 give height 90 and width 135, which
			// rounds up to 136 below.
			params1.height = height + DEFAULT_MARGIN_SPECIFIED_IN_LAYOUT;
			params1.width  = (int) (params1.height * aspectRatio);

			/*
			 * Keep the background image width and height even
			 */
			if (params1.width % 2 != 0)
				params1.width++;
			
			if (params1.height % 2 != 0)
				params1.height++;
			
			iv.setLayoutParams(params1);
			// Casting to LinearLayout.LayoutParams requires the image's parent to be a
			// LinearLayout.
			params = (LinearLayout.LayoutParams)iv.getLayoutParams();
			
			params.topMargin    = 0;
			params.bottomMargin = 0;
			
			iv.setLayoutParams(params);
		}		
	}
}
