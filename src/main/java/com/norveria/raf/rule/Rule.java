/*
 * Base implementation of the rule contract; process returns null for any resource map.
 */
package com.norveria.raf.rule;

import com.norveria.raf.issue.Issue;

import java.util.HashMap;
import java.util.List;

public class Rule implements AbstractRule{
	
	public List<Issue> process(HashMap<String, String> resources) {
		return null;

	}

}
