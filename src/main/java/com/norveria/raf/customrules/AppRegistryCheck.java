package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppRegistryCheck checks - whether app.registry is present in the flow or not
 */

public class AppRegistryCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(AppRegistryCheck.class);
	
	public AppRegistryCheck() {
		logger.info("Init - AppRigistryCheck");
	}
	
	// initialize the rule
	RuleInitializer ruleInitializer = new RuleInitializer();
	private List<Issue> issueList = new ArrayList<>();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		String fileContent = null;
		// A copy is walked and emptied, so the caller's map keeps its entries
		Iterator<Map.Entry<String, String>> it = new HashMap<String, String>(resources).entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();
			fileContent = pair.getValue();

			// check for app.registry usage
			if (fileContent.contains("app.registry")) {
				issueList.add(ruleInitializer.createIssue(pair.getKey(), "flow", "TBD",
						"Found app.registry in the flow", " App.registry should not be suggestable in the flow, Remove it",
						"MAJOR", "OPEN"));
			}
			it.remove();
		}
		// remove duplicate issues
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		return issueList;
	}

}
