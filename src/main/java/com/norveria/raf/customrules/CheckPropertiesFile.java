/*
 * Reports one project-wide issue when no .properties, .yaml or .yml file lies under
 * src/main/resources. Only the map's keys (file paths) are read, so file contents play no part.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raises one project-wide issue when src/main/resources holds no .properties, .yaml or .yml file.
 */
public class CheckPropertiesFile extends Rule {

	public Logger logger = LoggerFactory.getLogger(CheckPropertiesFile.class);

	private List<Issue> issueList = new ArrayList<>();

	public CheckPropertiesFile() {
		logger.info("Init - CheckPropertiesFile");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// The separators on both sides require an exact resources folder.
		// "/p/src/main/resources/config/dev.yml" matches, but "/p/src/main/resources-old/a.yml"
		// does not.
		String resourcesFolder = File.separator + "src" + File.separator + "main" + File.separator + "resources" + File.separator;
		boolean found = false;

		// Only the paths are read; one matching file anywhere in the project is enough.
		for (String filePath : resources.keySet()) {
			// endsWith is case-sensitive, so "app.YAML" or "app.Properties" is not counted as
			// found.
			if ((filePath.endsWith(".properties") || filePath.endsWith(".yaml") || filePath.endsWith(".yml"))
					&& filePath.contains(resourcesFolder)) {
				found = true;
				break;
			}
		}

		if (!found) {
			// The issue concerns the whole project, so the fixed "All_project_files" takes the
			// place of a file path and the location is empty.
			issueList.add(ruleInitializer.createIssue("All_project_files", "", "TBD",
					"No properties file (.properties, .yaml or .yml) found in src/main/resources",
					"Keep environment values in a properties or YAML file under src/main/resources", "MINOR", "OPEN"));
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @CheckPropertiesFile");
		return issueList;
	}
}
