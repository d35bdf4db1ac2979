/*
 * Declares one method that turns a string-keyed resource map into a list of issues.
 */
package com.norveria.raf.rule;

import com.norveria.raf.issue.Issue;

import java.util.HashMap;
import java.util.List;

public interface AbstractRule {
	
	public List<Issue> process(HashMap<String, String> resourceMap);
}
