/*
 * Subclass of Rule whose process returns null, which DefaultRuleProcessor treats as no issues.
 */
package com.norveria.raf.rule;

import com.norveria.raf.issue.Issue;

import java.util.HashMap;
import java.util.List;

public class DefaultRule extends Rule{

	@Override
	public List<Issue> process(HashMap<String, String> resourceMapClone) {
		return null;
		
	}
	
	
}
