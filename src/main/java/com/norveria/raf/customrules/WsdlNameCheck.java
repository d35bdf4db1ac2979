/*
 * Flags WSDL files that sit outside src/main/wsdl or whose names fail Utilities.checkLowerCase.
 * process checks every .wsdl path in the resource map for both conditions, adds one MINOR issue
 * for each failed check to issueList, and returns that list with duplicates removed.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsdlNameCheck extends Rule {
	
	public Logger logger = LoggerFactory.getLogger(WsdlNameCheck.class);
	public WsdlNameCheck() {
		logger.debug("Init - WsdlNameCheck");
	}

	/**
	 * Collects issues during process and is not cleared there, so a second call on the same
	 * instance also returns the earlier issues.
	 */
	private List<Issue> issueList = new ArrayList<Issue>();

	RuleInitializer ruleInitializer = new RuleInitializer();
	
	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (String filePath : resources.keySet()) {

			if (filePath.endsWith(".wsdl")) {

				// check for file placement
				File wsdlFile = new File(filePath);
				// A bare file name with no parent makes getParent() return null here.
				if (!wsdlFile.getParent().endsWith("src" + File.separator + "main" + File.separator + "wsdl")) {
					// Example: /proj/src/main/resources/orders.wsdl has a parent path ending in
					// resources, so it is reported here.
					issueList.add(ruleInitializer.createIssue(wsdlFile.getName(), "wsdl", "TBD",
							"file structure is not correct",
							".wsdl file should be in /src/main/wsdl folder, recorrect the structure", "MINOR",
							"OPEN"));

				}

				if (!Utilities.checkLowerCase(wsdlFile.getName())) {
					issueList.add(ruleInitializer.createIssue(wsdlFile.getName(), "wsdl", "TBD",
							"file name is not in small case",
							".wsdl file name  should be in lower case, change to lower case", "MINOR", "NORMAL"));
				}
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " issues @WsdlNameCheck");
		return issueList;
	}

}
