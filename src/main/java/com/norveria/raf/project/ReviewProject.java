package com.norveria.raf.project;

import java.util.HashMap;

/**
 * A project under review: its files as a map of absolute path to text content.
 */
public interface ReviewProject {

	/**
	 * Returns a new copy of the resource map on each call, so a rule may change the map it is given.
	 */
	public HashMap<String, String> getResourceMapClone();
}
