/*
 * Stands in for the natives of com.pv.nmc.tm_dmr_cp_j in the maker's control-point library
 * nmc-jni: DMR contexts choosing a renderer of the home network, controlling it and editing its
 * queue (Renderer, see Cp). Only the natives the app reaches. Slots follow the callers:
 * extract_metadata gets the key in strPlaylist and the value index in nFlags; pause_jni's flag is
 * true to resume and false to pause; get_state fills the state, the position (strBookmark) and
 * the length (strMetadata) as h:mm:ss; queue add_metadata gets the URL in strFilename.
 */
package nmcstub;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native runs its body inside Cp.run and returns the int that body yields. It resolves its
 * context with Cp.dmr, and anything that touches a renderer goes through live(), which throws
 * Cp.fail(Cp.GONE) when the context has no renderer or that renderer has left Cp.renderers.
 * Renderer then does the work, with the context's cursor marking the queue item, and results go
 * into the Value fields of the holder arguments. get_count calls Cp.look() before counting
 * Cp.rendererList(). Choosing a renderer by index or UDN resets the cursor to 0 only when the
 * renderer changes. Reads of the queue list and the export's copy of it are made under Cp.LOCK.
 */
@Implements(value = tm_dmr_cp_j.class, isInAndroidSdk = false)
public class ShadowDmrCp {

	// ---- contexts, events, renderers ---------------------------------------------------------

	@Implementation
	protected static int tm_dmrcp_create_context_jni(tm_int32_class_j context) {
		return Cp.run(() -> {
			context.Value = Cp.newDmr();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_delete_context_jni(int context) {
		return Cp.run(() -> Cp.delete(Cp.dmr, context));
	}

	@Implementation
	protected static int tm_dmrcp_register_callback_jni(int context) {
		return Cp.run(() -> Cp.events(Cp.dmr, Cp.dmrEvents, context, true));
	}

	@Implementation
	protected static int tm_dmrcp_unregister_callback_jni(int context) {
		return Cp.run(() -> Cp.events(Cp.dmr, Cp.dmrEvents, context, false));
	}

	@Implementation
	protected static int tm_queue_register_callback_jni(int context) {
		return Cp.run(() -> Cp.events(Cp.dmr, Cp.queueEvents, context, true));
	}

	@Implementation
	protected static int tm_queue_unregister_callback_jni(int context) {
		return Cp.run(() -> Cp.events(Cp.dmr, Cp.queueEvents, context, false));
	}

	@Implementation
	protected static int tm_dmrcp_get_count_jni(int context, tm_int32_class_j count) {
		return Cp.run(() -> {
			Cp.dmr(context);
			Cp.look();
			count.Value = Cp.rendererList().size();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_go_index_jni(int context, int index) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			List<Renderer> all = Cp.rendererList();
			if (index < 0 || index >= all.size()) {
				return Cp.BAD;
			}
			c.select(all.get(index));
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_go_bookmark_jni(int context, String bookmark) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			for (Renderer r : Cp.rendererList()) {
				if (r.udn.equalsIgnoreCase(bookmark)) {
					c.select(r);
					return Cp.OK;
				}
			}
			return Cp.GONE;
		});
	}

	@Implementation
	protected static int tm_dmrcp_get_bookmark_jni(int context, tm_string_class_j bookmark) {
		return Cp.run(() -> {
			bookmark.Value = Cp.dmr(context).live().udn;
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_get_index_jni(int context, tm_int32_class_j index) {
		return Cp.run(() -> {
			index.Value = Cp.rendererList().indexOf(Cp.dmr(context).live());
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_extract_metadata_jni(int context, String key, int valueIndex, int flags,
			tm_string_class_j value) {
		return Cp.run(() -> {
			value.Value = Cp.dmr(context).live().extract(key, valueIndex);
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_ioctl_jni(int context, String command, int value, tm_string_class_j result) {
		return Cp.run(() -> {
			result.Value = Cp.dmr(context).live().ioctl(command);
			return Cp.OK;
		});
	}

	// ---- transport ---------------------------------------------------------------------------

	@Implementation
	protected static int tm_dmrcp_play_jni(int context, int speed) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			return c.live().play(c);
		});
	}

	@Implementation
	protected static int tm_dmrcp_pause_jni(int context, boolean resume) {
		return Cp.run(() -> Cp.dmr(context).live().pause(resume));
	}

	@Implementation
	protected static int tm_dmrcp_stop_jni(int context) {
		return Cp.run(() -> Cp.dmr(context).live().stop());
	}

	@Implementation
	protected static int tm_dmrcp_get_state_jni(int context, tm_int32_class_j playState, int n,
			tm_string_class_j position, int m, tm_string_class_j length) {
		return Cp.run(() -> {
			long[] state = Cp.dmr(context).live().state();
			playState.Value = (int) state[0];
			position.Value = Media.time(state[1]);
			length.Value = Media.time(state[2]);
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_get_seek_capabilities_jni(int context, tm_int32_class_j capabilities) {
		return Cp.run(() -> {
			capabilities.Value = Cp.dmr(context).live().length() > 0 ? tm_dmr_cp_j.SEEK_CAP_TIME : tm_dmr_cp_j.SEEK_CAP_NONE;
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_seek_percent_jni(int context, int percent) {
		return Cp.run(() -> Cp.dmr(context).live().seek(percent));
	}

	@Implementation
	protected static int tm_dmrcp_get_volume_percent_jni(int context, tm_int32_class_j percent) {
		return Cp.run(() -> {
			percent.Value = Cp.dmr(context).live().volume();
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_dmrcp_set_volume_percent_jni(int context, int percent) {
		return Cp.run(() -> Cp.dmr(context).live().volume(percent));
	}

	@Implementation
	protected static int tm_dmrcp_export_queue_j(int context, int flags, tm_nmc_downloadListenerInterface listener) {
		return Cp.run(() -> {
			Renderer r = Cp.dmr(context).live();
			List<Renderer.Item> items;
			synchronized (Cp.LOCK) {
				items = new ArrayList<Renderer.Item>(r.queue);
			}
			Transfers.export(r.info.get("friendlyName"), items, listener);
			return Cp.OK;
		});
	}

	// ---- queue -------------------------------------------------------------------------------

	@Implementation
	protected static int tm_queue_add_bookmark_jni(int context, String bookmark) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			return c.live().add(c, Renderer.item(bookmark));
		});
	}

	@Implementation
	protected static int tm_queue_add_metadata_jni(int context, String metadata, String url, String format) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			return c.live().add(c, Renderer.beamed(url));
		});
	}

	@Implementation
	protected static int tm_queue_delete_item_jni(int context) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			return c.live().remove(c);
		});
	}

	@Implementation
	protected static int tm_queue_move_to_jni(int context, int index) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			return c.live().move(c, index);
		});
	}

	@Implementation
	protected static int tm_queue_clear_jni(int context) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			return c.live().clear(c);
		});
	}

	@Implementation
	protected static int tm_queue_go_index_jni(int context, int index) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			return c.live().goIndex(c, index);
		});
	}

	@Implementation
	protected static int tm_queue_go_bookmark_jni(int context, String bookmark) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			return c.live().goBookmark(c, bookmark);
		});
	}

	@Implementation
	protected static int tm_queue_get_playindex_jni(int context, tm_int32_class_j index, tm_int32_class_j remaining) {
		return Cp.run(() -> {
			int[] at = Cp.dmr(context).live().playIndex();
			index.Value = at[0];
			remaining.Value = at[1];
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_queue_get_count_jni(int context, tm_int32_class_j count) {
		return Cp.run(() -> {
			Renderer r = Cp.dmr(context).live();
			synchronized (Cp.LOCK) {
				count.Value = r.queue.size();
			}
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_queue_get_index_jni(int context, tm_int32_class_j index) {
		return Cp.run(() -> {
			index.Value = Cp.dmr(context).cursor;
			return Cp.OK;
		});
	}

	/** The item at the cursor, whatever index is passed. */
	@Implementation
	protected static int tm_queue_get_bookmark_jni(int context, int index, tm_string_class_j bookmark) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			Renderer r = c.live();
			synchronized (Cp.LOCK) {
				bookmark.Value = r.queue.get(r.at(c)).bookmark;
			}
			return Cp.OK;
		});
	}

	@Implementation
	protected static int tm_queue_extract_metadata_jni(int context, String key, int valueIndex, tm_string_class_j value) {
		return Cp.run(() -> {
			Renderer.Control c = Cp.dmr(context);
			Renderer r = c.live();
			String v;
			synchronized (Cp.LOCK) {
				v = valueIndex == 0 ? r.queue.get(r.at(c)).md.get(key) : null;
			}
			if (v == null) {
				return Cp.NOT_FOUND;
			}
			value.Value = v;
			return Cp.OK;
		});
	}
}
