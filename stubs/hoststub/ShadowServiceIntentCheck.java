/*
 * Stands in for the platform's check of service intents: Android refuses an implicit intent to
 * startService/stopService/bindService only for apps that target API 21 or later, while
 * Robolectric's ShadowContextImpl refuses it for every app. The app targets 20 and starts its
 * media-server service with implicit actions (tmsutil/ServiceHelper, the wifi and SD-card
 * receivers), so this keeps the platform's rule. Listed in robolectric.properties.
 */
package hoststub;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceIntentCheck extends ShadowContextImpl {
	@RealObject
	private Context mContext;

	@Override
	protected void validateServiceIntent(Intent intent) {
		boolean implicit = intent.getComponent() == null && intent.getPackage() == null;
		if (!implicit || mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(intent);
		}
	}
}
