/*
 * Mutable int tally from 0; HttpMultiThreadDownloader keeps one per one-second speed slot.
 */
package com.im.client.update;

class Counter{
	int count=0;
}
