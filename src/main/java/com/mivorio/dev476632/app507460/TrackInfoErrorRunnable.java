/*
 * Closes the in-progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev476632.app507460;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast15105 owner;
	TrackInfoErrorRunnable( Podcast15105 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(Podcast15105.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
