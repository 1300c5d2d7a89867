package com.mimerel.desk;

/**
 * Told of the number of browser pages connected on the device drivers endpoint.
 */
public interface IConnectionCountListener {

	/**
	 * Receives the current number of pages, not a change; zero when no page is connected.
	 */
	void connectionCountChanged(int count);
}
