/*
 * Flags keys defined more than once in a .properties file, raising one issue per file that lists
 * every repeated key. process selects resources by extension and hands each path to
 * extractPropertiesFromFile. That method reads the file again from disk rather than using the
 * supplied content, collects the trimmed keys and counts the repeats. Issues gather in the
 * instance field issueList, which is never cleared between process calls.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule to check duplicate properties in properties file.
 */
public class DuplicatePropertiesInPropertiesFileCheck extends Rule {
	public Logger logger = LoggerFactory.getLogger(DuplicatePropertiesInPropertiesFileCheck.class);
	private List<Issue> issueList = new ArrayList<>();

	public DuplicatePropertiesInPropertiesFileCheck() {
		logger.info("Init - DuplicatePropertiesInPropertiesFileCheck");
	}
	RuleInitializer ruleInitializer = new RuleInitializer();
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// Process each file
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			if (filePath.endsWith(".properties")) {
				extractPropertiesFromFile(filePath, fileContent);

			}
		}
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		return issueList;
	}
	
	private void extractPropertiesFromFile(String filePath, String fileContent) {
		logger.debug("Checking Duplicate Properties in properties file");
		List<String> listOfDuplicate = new ArrayList<>();
		String[] property = null;
		List<String> listOfProperties = new ArrayList<>();
		System.out.println("File : " +  Utilities.getFileNameFromAbsolutePath(filePath));
		FileInputStream fstream;
		try {
			// The file is opened by path, so a resource whose path does not exist on disk only
			// produces an error log from the outer catch.
			fstream = new FileInputStream(filePath);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// Read File Line By Line
			while ((strLine = br.readLine()) != null) {
				// Blank lines and lines starting with # are skipped. A line with spaces before its
				// # is not treated as a comment, and a line without = is logged and ignored.
				if (!strLine.isEmpty() && !strLine.startsWith("#")) {
					if(strLine.contains("=")) {
						// The key is the text before the first "=", without the spaces around it,
						// so "a = 1" and "a=2" are duplicates.
						property = strLine.split("=");
						// A line made only of = characters splits to an empty array, so this index
						// throws and the outer catch ends the file.
						listOfProperties.add(property[0].trim());
					}
					else {
						logger.debug("found property which is not configured");
					}									
				}
			}
			try {
				// For example, keys [a, b, a, a] keep a three times through the frequency filter,
				// and distinct then leaves [a].
				listOfDuplicate = listOfProperties.stream().filter(e -> Collections.frequency(listOfProperties, e)>1).distinct().collect(Collectors.toList());
			}
			catch(Exception ex) {
				logger.error("Error :"+ex.getCause());
			}
			if(!listOfDuplicate.isEmpty()) {
				logger.debug("Forming Issues List with Duplicate Issue");
				// The full path fills the first issue field, where the other rules pass a bare
				// file name.
				issueList.add(ruleInitializer.createIssue(filePath, "", "TBD","Foud Duplicate Properties: "+listOfDuplicate.toString()+".",
						"Remove Duplicate Properties", "MINOR", "OPEN"));
			}		
			// Close the input stream
			in.close();
		} catch (Exception ex) {
			logger.error("Exception in Checking Duplicate Properties : "+ex.getMessage());
			ex.printStackTrace();
		}
	}	
}
