/*
 * Checks that src/main/mule holds a Mule file named after the project's artifactId, which
 * Utilities.getProjectArtifactId reads from the resources. When the id is null or empty, the check
 * is skipped and nothing is reported. At most one issue is added per call, and it is filed against
 * pom.xml.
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

/**
 * Reports a project whose src/main/mule holds no file named after the artifactId of the root
 * pom.xml. Nothing is reported when the root pom.xml is not among the resources.
 */
public class MainProjectNameCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(MainProjectNameCheck.class);

	private List<Issue> issueList = new ArrayList<>();

	public MainProjectNameCheck() {
		logger.info("Init - MainProjectNameCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		String artifactId = Utilities.getProjectArtifactId(resources);
		if (artifactId != null && !artifactId.isEmpty()) {
			boolean mainFileFound = false;
			for (String filePath : resources.keySet()) {
				// The path must end exactly in the Mule folder plus the name, built with
				// File.separator. For artifactId "orders-api", src/main/mule/orders-api.xml
				// matches, but src/main/mule/api/orders-api.xml does not.
				if (filePath.endsWith(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator + artifactId + ".xml")) {
					mainFileFound = true;
					break;
				}
			}
			if (!mainFileFound) {
				issueList.add(ruleInitializer.createIssue("pom.xml", "artifactId", "TBD",
						"Main file is not named after the project [ " + artifactId + " ]",
						"Name the main Mule file " + artifactId + ".xml in src/main/mule", "MINOR", "OPEN"));
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @MainProjectNameCheck");
		return issueList;
	}
}
