/*
 * Flags sensitive keys in project property and YAML files whose values do not look encrypted.
 * process reads a list of excluded file names and a list of sensitive key names from the bundled
 * application.properties. It then sends each .properties or .yaml/.yml resource whose name is not
 * excluded to the matching checker. Both checkers reread the file from disk by its path instead of
 * using the map's content, and both add to the shared issueList field, which process deduplicates
 * and returns. A value counts as encrypted only when it is wrapped as ![...].
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedKeysCheck extends Rule {

	/**
	 * Collects issues from both checkers; as a field it also keeps issues from earlier process
	 * calls on the same instance.
	 */
	List<Issue> issueList = new ArrayList<Issue>();

	public Logger logger = LoggerFactory.getLogger(EncryptedKeysCheck.class);
	
	/**
	 * constructor for this rule
	 */

	public EncryptedKeysCheck() {
		logger.info("Init - EncryptedKeysCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	/**
	 * process method which gets invoked for every rule
	 */

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		List<String> excludePropertyFiles = new ArrayList<String>();

		
		
		// Exclusions are matched against the bare file name from FilenameUtils.getName, so an
		// entry such as local.properties skips that name in any folder; entries are not trimmed,
		// so spaces around commas prevent a match.
		try (InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties")) {

			Properties properties = new Properties();

			properties.load(input);

			String excludedPropertyFileNames = properties.getProperty("excluded.property.files");

			excludePropertyFiles = Arrays.asList(excludedPropertyFileNames.split(","));

		} catch (IOException ex) {
			logger.error("Error while fetchinig properties information");
			ex.printStackTrace();
		}

		
		
		String [] passwordPropertyNames = null;
		
		try (InputStream input = EncryptedKeysCheck.class.getClassLoader().getResourceAsStream("application.properties")) {

			Properties prop = new Properties();
			
			prop.load(input);
			
			// The names are not trimmed after the split, and both checkers make their final match
			// against the untrimmed name, so the list must have no spaces around its commas.
			String passwordProperties = prop.getProperty("password.property.names");
			
			// If loading fails, passwordPropertyNames stays null, and the check methods then throw a
			// NullPointerException when they read its length.
			passwordPropertyNames = passwordProperties.split(",");
			
		} catch (IOException ex) {
			logger.error("Error while fetchinig properties information");
			ex.printStackTrace();
		}
		
		
		for (Map.Entry<String, String> entry : resources.entrySet()) {

			String filePath = entry.getKey();
			
			String fileContent = entry.getValue();

			String fileName = FilenameUtils.getName(filePath);

			// The separator-wrapped src/main/resources segment keeps a folder such as
			// src/main/resources-old from matching.
			if (!(excludePropertyFiles.contains(fileName))
					&& (filePath.endsWith(".properties")
							&& filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "resources" + File.separator))) {

				checkEncryptPasswordsInProperties(filePath, fileContent,passwordPropertyNames);
			}
			
			if (!(excludePropertyFiles.contains(fileName))
					&& (filePath.endsWith(".yaml") || filePath.endsWith(".yml")
							&& filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "resources" + File.separator))) {

				checkEncryptPasswordsInYAML(filePath, fileContent,passwordPropertyNames);
			}
		}

		// distinct relies on Issue equality, so the same key reported twice with identical fields
		// appears once.
		issueList= issueList.stream()
                .distinct()
                .collect(Collectors.toList());

		
		return issueList;
	}

	/**
	 * Splits each candidate line at the colon after removing all spaces, and checks the value only
	 * when the text before the colon equals the name, so a nested YAML key is matched by its last
	 * segment alone. For example, password: "![x]" becomes password:"![x]", the value loses its
	 * quotes to ![x] and passes, while password: secret yields an issue.
	 */
	private void checkEncryptPasswordsInYAML(String filePath, String fileContent, String[] passwordPropertyNames) {

		Issue issue = null;
		try {
			
			// Read as UTF-8 from disk; an unreadable file only prints a stack trace and adds no
			// issues.
			List<String> lines = FileUtils.readLines(new File(filePath), "utf-8");
			
			for (int i = 0; i < passwordPropertyNames.length; i++) {
			
				for (int j = 0; j < lines.size(); j++) {
					
					// contains is only a prefilter: db_password_hint: x passes it for the name
					// password, but then fails the exact key comparison below.
					if(lines.get(j).contains(passwordPropertyNames[i].trim())) {
						
						String passwordLine  = lines.get(j);
						
						passwordLine = passwordLine.replace(" ", "");
						
						String[] keyAndValue = passwordLine.split(":");
						
						// A line with nothing after the colon holds no value to check.
						if(keyAndValue.length > 1 && passwordPropertyNames[i].equals(keyAndValue[0].trim())) {
							
							String pwdPropVal = keyAndValue[1].replaceAll("\"", "");
							
							if(!(checkPasswordIsEnrypted(pwdPropVal))) {
								logger.error(" Password is not enrypted in YAML ");
								issue = new Issue(Utilities.getFileNameFromAbsolutePath(filePath),
										Utilities.getFileNameFromAbsolutePath(filePath), "TBD",
										"Found Sensitive property '" + keyAndValue[0] + "' was not in encrypted manner ",
										"Sensitive data should always be encrypted",
										"Error", "MAJOR", "OPEN");

								issueList.add(issue);
								
							}
							
							
							
						}
						
					}
					
				}
				
			}
			
			
	
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Keys are matched by their full name, including dotted ones, after java.util.Properties
	 * resolves the file's escapes. A null name array throws inside the inner try, which logs the
	 * error and stops checking this file.
	 */
	private void checkEncryptPasswordsInProperties(String filePath, String fileContent, String[] passwordPropertyNames) {


		Issue issue = null;
		
		try (InputStream input = new FileInputStream(filePath)) {

			Properties properties = new Properties();

			properties.load(input);
			
			try {
				for (int i = 0; i < passwordPropertyNames.length; i++) {
				
					if(properties.keySet().contains(passwordPropertyNames[i])) {
						
						String passwordProperty = properties.getProperty(passwordPropertyNames[i]);
						
						if(!(checkPasswordIsEnrypted(passwordProperty))) {
							
							issue = new Issue(Utilities.getFileNameFromAbsolutePath(filePath),
									Utilities.getFileNameFromAbsolutePath(filePath), "TBD",
									"Found Sensitive data : " + passwordPropertyNames[i] + " was not in encrypted manner ",
									"Sensitive data should always be encrypted", "Error", "MAJOR",
									"OPEN");
						
							issueList.add(issue);
							
						}
						
					}
				}
			}catch(NullPointerException npEx) {
				
				logger.error("Error in Fetching Password Property ");
				
			}

		} catch (IOException ex) {
			logger.error("Error while fetchinig properties information");
			ex.printStackTrace();
		}
		
	}

	/**
	 * True only for a non-empty value that starts with ![ and ends with ]: ![abc] is encrypted,
	 * and so is ![], while abc, the empty string and null are not.
	 */
	private boolean checkPasswordIsEnrypted(String passwordProperty) {
	
		if(StringUtils.isNotEmpty(passwordProperty)) {
			
			if(( passwordProperty.startsWith("![") && passwordProperty.endsWith("]")  ) ) {
				return true;
			}
			
		}
		
		
		
		return false;
	}


}
