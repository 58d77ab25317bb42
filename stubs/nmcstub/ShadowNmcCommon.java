/*
 * Stands in for the natives of com.pv.nmc.tm_nmc_common_j in the maker's control-point library
 * nmc-jni: start and end of the library (see Cp). Listed in robolectric.properties.
 */
package nmcstub;

import com.pv.nmc.tm_nmc_common_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = tm_nmc_common_j.class, isInAndroidSdk = false)
public class ShadowNmcCommon {

	@Implementation
	protected static int nativeInit() {
		return Cp.init();
	}

	/** After this every call answers 11 (power down) until nativeInit. */
	@Implementation
	protected static int nativeExit() {
		return Cp.exit();
	}
}
