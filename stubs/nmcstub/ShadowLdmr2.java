/*
 * Stands in for the natives of com.pv.nmc.LDMR2 in the maker's control-point library nmc-jni:
 * enable() makes the object a local renderer of the control point, disable() takes it away, and
 * its event* calls report what it does (see Renderer). The first int of each event is the play
 * state, as the callers pass getPlayState(); eventPlayinfo's and eventVolume's other slots, which
 * some callers fill in another order (VideoLdmr, Ldmr), are not needed here.
 */
package nmcstub;

import com.pv.nmc.LDMR2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = LDMR2.class, isInAndroidSdk = false)
public class ShadowLdmr2 {
	@RealObject
	private LDMR2 mLdmr;

	@Implementation
	protected int enable() {
		return Cp.run(() -> Renderer.enable(mLdmr));
	}

	@Implementation
	protected int disable() {
		return Cp.run(() -> Renderer.disable(mLdmr));
	}

	@Implementation
	protected void eventState(int state) {
		Renderer r = Renderer.of(mLdmr);
		if (r != null) {
			r.reached(state);
		}
	}

	@Implementation
	protected void eventStatus(int state, String status) {
		Renderer r = Renderer.of(mLdmr);
		if (r != null) {
			r.status(state, status);
		}
	}

	@Implementation
	protected void eventPlayinfo(int state, String metadata, String uri) {
		Renderer r = Renderer.of(mLdmr);
		if (r != null) {
			Cp.rendererEvent(r, state, "DmrChangedMetadata");
		}
	}

	/** The control point asks the object itself for these: nothing to keep or pass on. */
	@Implementation
	protected void eventVolume(int state, int db, int percent) {
	}

	@Implementation
	protected void eventMute(int state, boolean mute) {
	}

	@Implementation
	protected void eventDuration(int state, long duration) {
	}
}
