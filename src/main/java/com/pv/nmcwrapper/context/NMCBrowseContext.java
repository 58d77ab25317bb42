/*
 * Overrides every navigation method of the server context to check the current level after the
 * move. If the level is zero or below, it throws an NMCException with code 7, which keeps browsing
 * inside one server.
 */
package com.pv.nmcwrapper.context;

import com.pv.nmcwrapper.NMCException;

/**
 * A BrowseContext extends a ServerContext, but doesn't allow navigation out of
 * a given server.
 */
public class NMCBrowseContext extends NMCServerContext {

	public NMCBrowseContext() throws NMCException {
		super();
	}

	@Override
	public void goToBookmark(String bookmark, boolean drillDown)
	    throws NMCException {
		super.goToBookmark(bookmark, drillDown);
		checkLevel();
	}

	@Override
	public void goToBookmark(String serverBookmark, String wellKnownBookmark) throws NMCException {
		super.goToBookmark(serverBookmark, wellKnownBookmark);
		checkLevel();
	}

	@Override
	public void goToDirectory() throws NMCException {
		super.goToDirectory();
		checkLevel();
	}

	@Override
	public void goToIndex(int index) throws NMCException {
		super.goToIndex(index);
		checkLevel();
	}

	@Override
	public void goToMusic() throws NMCException {
		super.goToMusic();
		checkLevel();
	}

	@Override
	public void goToParent() throws NMCException {
		super.goToParent();
		checkLevel();
	}

	@Override
	public void goToPictures() throws NMCException {
		super.goToPictures();
		checkLevel();
	}

	@Override
	public void goToVideos() throws NMCException {
		super.goToVideos();
		checkLevel();
	}

	/**
	 * Runs only after the super call, so when it throws, the context has already moved to the
	 * disallowed level. The exception does not undo that move.
	 */
	private void checkLevel() throws NMCException {
		if (getCurrentLevel() <= 0)
			throw new NMCException("Browse level was <= 0. This is not allowed "
			    + "for a browse context.", 7);
	}
}
