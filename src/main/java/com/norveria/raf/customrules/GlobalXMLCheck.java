/*
 * Checks that the project holds the global configuration file named by global.config.file.name in
 * application.properties, directly under src/main/mule. The name is loaded on each process call;
 * when it cannot be read no check runs. Otherwise a missing file yields a single MAJOR issue filed
 * against the whole project rather than one file.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raises one project-wide issue when src/main/mule holds no global configuration file, whose name
 * is global.config.file.name in application.properties.
 */
public class GlobalXMLCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(GlobalXMLCheck.class);

	private List<Issue> issueList = new ArrayList<>();
	private String globalXMLFileName;

	public GlobalXMLCheck() {
		logger.info("Init - GlobalXMLCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		try {
			// A missing resource makes load throw on the null stream; the catch prints it and the
			// field keeps its previous value, null on a first call.
			InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties");
			try {
				Properties properties = new Properties();
				properties.load(input);
				globalXMLFileName = properties.getProperty("global.config.file.name");
			} finally {
				if (input != null)
					input.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Without the setting there is no file name to look for.
		if (globalXMLFileName == null) {
			logger.error("global.config.file.name not found in application.properties");
			return issueList;
		}

		// Example: with global.xml configured, /app/src/main/mule/global.xml matches, but
		// /app/src/main/mule/common/global.xml and /app/src/main/mule/myglobal.xml do not.
		String globalFileSuffix = File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator + globalXMLFileName;
		boolean globalFileFound = false;

		for (String filePath : resources.keySet()) {
			if (filePath.endsWith(globalFileSuffix)) {
				globalFileFound = true;
				// One match is enough, so the scan stops at the first.
				break;
			}
		}

		if (!globalFileFound) {
			// The issue is filed under All_project_files with location structure, since it
			// concerns no single file.
			issueList.add(ruleInitializer.createIssue("All_project_files", "structure", "TBD",
					"Global configuration file " + globalXMLFileName + " not found in src/main/mule",
					"Keep all global configurations in src/main/mule/" + globalXMLFileName, "MAJOR", "OPEN"));
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @GlobalXMLCheck");
		return issueList;
	}
}
