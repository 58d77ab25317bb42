/*
 * Stands in for the natives of com.pv.nmc.tm_device_icon_j in the maker's control-point library
 * nmc-jni: the icons of the device a DMS context (at level 0) or a DMR context stands on. The
 * network folder's devices have none; a local renderer has those of its LDMR2 object.
 */
package nmcstub;

import com.pv.nmc.LDMR2;
import com.pv.nmc.tm_device_icon_j;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = tm_device_icon_j.class, isInAndroidSdk = false)
public class ShadowDeviceIcon {

	@Implementation
	protected static int tm_get_device_icon_count_jni(int context, tm_int32_class_j count) {
		return Cp.run(() -> {
			LDMR2 l = ldmr(context);
			count.Value = l == null ? 0 : l.getIconCount();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_get_device_icon_info_jni(int context, int index, tm_int32_class_j width,
			tm_int32_class_j height, tm_string_class_j mimeType, tm_string_class_j uri) {
		return Cp.run(() -> {
			LDMR2 l = ldmr(context);
			if (l == null || index < 0 || index >= l.getIconCount()) {
				return Cp.BAD;
			}
			width.Value = l.getIconWidth(index);
			height.Value = l.getIconHeight(index);
			mimeType.Value = l.getIconMimeType(index);
			uri.Value = l.getIconUrl(index);
			return Cp.OK;
		});
	}

	/** The LDMR2 object behind a DMR context's renderer, or null (also for a known DMS context). */
	private static LDMR2 ldmr(int context) {
		if (context > tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT) {
			return Cp.dmr(context).live().local;
		}
		Cp.dms(context);
		return null;
	}
}
