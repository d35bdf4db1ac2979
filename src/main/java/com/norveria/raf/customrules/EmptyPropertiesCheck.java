/*
 * Reports properties whose value is empty, raising one issue per key. process picks resources
 * ending in .properties and passes the path and bare file name to findEmptyPropertiesRule. That
 * method loads the file from disk with java.util.Properties instead of using the supplied content.
 * Issues gather in the instance field issueList, which is never cleared between calls.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyPropertiesCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(EmptyPropertiesCheck.class);

	private List<Issue> issueList = new ArrayList<>();

	public EmptyPropertiesCheck() {

		logger.info("Init - EmptyPropertiesCheck");
	}
	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// Process each file
			String filePath = entry.getKey();
			
			if (filePath.endsWith(".properties")) {
				findEmptyPropertiesRule(filePath, Utilities.getFileNameFromAbsolutePath(filePath));
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());

		return issueList;
	}

	private void findEmptyPropertiesRule(String filePath, String fileName) {
		Properties properties = new Properties();

		try (FileInputStream input = new FileInputStream(filePath)) {
			// If opening or reading fails, the error is logged and the loop below runs over
			// whatever was loaded, often nothing, so such a file may yield no issues.
			properties.load(input);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}

		String key;
		Enumeration<?> propertyNames = properties.propertyNames();

		while (propertyNames.hasMoreElements()) {
			key = (String) propertyNames.nextElement();
			// Properties.load drops the whitespace before a value, so key=, key= followed only by
			// spaces, and a bare key line all load as an empty string and are reported.
			if (properties.getProperty(key) == null || properties.getProperty(key).equals("")) {

				logger.error("Throwing Error ");

				issueList.add(ruleInitializer.createIssue(fileName, "", "TBD", "Empty Property Value \t" + "[" + key + "]="
						+ properties.getProperty(key), "Remove if not needed", "MINOR", "OPEN"));
			}
		}
	}
}
