/*
 * Declares an empty class with only a package-private constructor.
 */
package com.im.client.ui.manager;

public class HeadManager {
	
	HeadManager(){
	}
}
