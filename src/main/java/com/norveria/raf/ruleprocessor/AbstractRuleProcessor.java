/*
 * Empty type that RuleProcessor implements to mark rule processors.
 */
package com.norveria.raf.ruleprocessor;

public interface AbstractRuleProcessor {
	
}
