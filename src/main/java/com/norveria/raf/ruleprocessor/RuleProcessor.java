/*
 * Base processor whose addRule ignores its rule and whose findIssues returns null;
 * DefaultRuleProcessor overrides both methods.
 */
package com.norveria.raf.ruleprocessor;

import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.util.List;

public class RuleProcessor implements AbstractRuleProcessor {

	public void addRule(Rule testRule) {
		
	}

	public List<Issue> findIssues() {
		return null;
	}

}
