/*
 * Callback with one method, which receives an integer track numbering value.
 */
package io.lanretix.abstracts.interfaces;

public interface TrackNumberingListener
{
	public void onTrackNumberingChanged(int trackNumbering);
}
