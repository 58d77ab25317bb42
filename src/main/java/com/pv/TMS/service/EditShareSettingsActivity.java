package com.pv.TMS.service;

import android.app.Activity;

// TODO(issue 4): written out with the media-server jobs.
public class EditShareSettingsActivity extends Activity {
}
