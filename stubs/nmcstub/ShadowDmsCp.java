/*
 * Stands in for the natives of com.pv.nmc.tm_dms_cp_j in the maker's control-point library
 * nmc-jni: DMS contexts browsing the media servers of the home network (Browse, Server), their
 * metadata, ioctls, events, downloads and uploads (see Cp). Only the natives the app reaches.
 * Slots follow the callers: extract_metadata gets the key in strBookmark and the value index in
 * nHeaderOnly; upload gets the title in strSource and the protocol info in strTarget;
 * upload_playlist gets the playlist's name in strTarget.
 */
package nmcstub;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = tm_dms_cp_j.class, isInAndroidSdk = false)
public class ShadowDmsCp {

	@Implementation
	protected static int tm_dmscp_create_context_jni(tm_int32_class_j context) {
		return Cp.run(() -> {
			context.Value = Cp.newDms();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_delete_context_jni(int context) {
		return Cp.run(() -> Cp.delete(Cp.dms, context));
	}

	@Implementation
	protected static int tm_dmscp_register_callback_jni(int context) {
		return Cp.run(() -> Cp.events(Cp.dms, Cp.dmsEvents, context, true));
	}

	@Implementation
	protected static int tm_dmscp_unregister_callback_jni(int context) {
		return Cp.run(() -> Cp.events(Cp.dms, Cp.dmsEvents, context, false));
	}

	@Implementation
	protected static int tm_dmscp_go_bookmark_jni(int context, String bookmark) {
		return Cp.run(() -> Cp.dms(context).goBookmark(bookmark));
	}

	@Implementation
	protected static int tm_dmscp_go_index_jni(int context, int index) {
		return Cp.run(() -> Cp.dms(context).goIndex(index));
	}

	@Implementation
	protected static int tm_dmscp_go_directory_jni(int context) {
		return Cp.run(() -> Cp.dms(context).goDirectory());
	}

	@Implementation
	protected static int tm_dmscp_go_parent_jni(int context) {
		return Cp.run(() -> Cp.dms(context).goParent());
	}

	@Implementation
	protected static int tm_dmscp_get_bookmark_jni(int context, int text, tm_string_class_j bookmark) {
		return Cp.run(() -> {
			bookmark.Value = Cp.dms(context).bookmark();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_is_directory_jni(int context, tm_boolean_class_j isDirectory) {
		return Cp.run(() -> {
			isDirectory.Value = Cp.dms(context).isDirectory();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_get_index_jni(int context, tm_int32_class_j index) {
		return Cp.run(() -> {
			index.Value = Cp.dms(context).index;
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_get_count_jni(int context, tm_int32_class_j count) {
		return Cp.run(() -> {
			count.Value = Cp.dms(context).count();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_get_level_jni(int context, tm_int32_class_j level) {
		return Cp.run(() -> {
			level.Value = Cp.dms(context).level;
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_get_levelname_jni(int context, int level, tm_string_class_j name) {
		return Cp.run(() -> {
			name.Value = Cp.dms(context).levelName();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_get_metadata_jni(int context, int index, tm_string_class_j metadata) {
		return Cp.run(() -> {
			metadata.Value = Cp.dms(context).all();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_extract_metadata_jni(int context, String key, int valueIndex, int detail,
			tm_string_class_j value) {
		return Cp.run(() -> {
			value.Value = Cp.dms(context).extract(key, valueIndex);
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_set_sort_option_jni(int context, String sort) {
		return Cp.run(() -> {
			Cp.dms(context).sort(sort);
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_ioctl_jni(int context, String command, int value, tm_string_class_j result) {
		return Cp.run(() -> {
			result.Value = Cp.ioctl(context, command);
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_download_jni(int context, tm_nmc_downloadListenerInterface listener, String key,
			int overwrite, int blockSize) {
		return Cp.run(() -> {
			Transfers.download(Cp.dms(context).file(), listener);
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_upload_jni(int context, tm_nmc_uploadListenerInterface listener, String title,
			String protocolInfo, int blockSize, int timeout, tm_string_class_j result, long size) {
		return Cp.run(() -> {
			Object[] target = Cp.dms(context).target();
			File f = Transfers.upload((Server) target[0], (File) target[1], title, protocolInfo, listener);
			if (result != null) {
				result.Value = ((Server) target[0]).bookmark(f);
			}
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmscp_upload_playlist_jni(int context, tm_nmc_uploadListenerInterface listener,
			String name, int type, int format, int overwrite, int timeout, tm_string_class_j result) {
		return Cp.run(() -> {
			Object[] target = Cp.dms(context).target();
			Transfers.upload((Server) target[0], (File) target[1], name + ".wpl", null, listener);
			return Cp.OK;
		});
	}
}
