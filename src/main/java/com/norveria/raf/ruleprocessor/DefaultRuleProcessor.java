package com.norveria.raf.ruleprocessor;

import com.norveria.raf.issue.Issue;
import com.norveria.raf.project.ReviewProject;
import com.norveria.raf.rule.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRuleProcessor extends RuleProcessor{

	public Logger logger = LoggerFactory.getLogger(DefaultRuleProcessor.class);
	
	private ReviewProject reviewProject ; 
	
	private List<Rule> ruleList ; 
	
	/**
	 * Only this constructor creates the rule list.
	 */
	public DefaultRuleProcessor(ReviewProject reviewProject) {
		this.reviewProject = reviewProject; 
		ruleList = new ArrayList<Rule>();
	}
	/**
	 * This leaves ruleList and reviewProject null, so addRule and findIssues need the other
	 * constructor.
	 */
	public DefaultRuleProcessor() {
		logger.info("Init- DefaultRuleProcessor ");
	}
	
	public void addRule(Rule rule){
		ruleList.add(rule);
	}
	

	/**
	 * Issues are appended in rule order; an empty rule list yields an empty list, and a rule that
	 * returns no list adds nothing.
	 */
	public List<Issue> findIssues() {
		logger.info("Find Issues @DefaultRuleProcessor");
		List<Issue> issueList = new ArrayList<Issue>() ; 
		for (Rule rule : ruleList) { 
			// A map is fetched from the project for each rule rather than shared across rules.
			HashMap<String, String> resourceMapClone = reviewProject.getResourceMapClone();
			List<Issue> issues = rule.process(resourceMapClone); 
			if (issues != null) {
				issueList.addAll(issues);
			}
		} 
		return issueList; 
		
	}

}
