/*
 * Playback event callbacks for a list item, each receiving the item's position.
 */
package com.galvonex.qinzaina.tools;

public interface VoiceBubbleListener {
	public void playStart(int position);
	public void playStoped(int position);
	public void playCompletion(int position);
	public void playDownload(int position);
	public void playFail(int position);
}
