/*
 * Reports properties that are defined in .properties files but never referenced elsewhere in the
 * project. process makes three passes over the path-to-content map. It first records each key from
 * .properties files in propertiesHashMap together with its file path, then removes keys found as
 * ${key} or ![p['key']] placeholders in any other file, then removes keys that appear anywhere as
 * plain text in .dwl files under src/main/resources or .xml files under src/main/mule. Each key
 * still left becomes a MINOR issue, unless it comes from mule_export.properties or
 * mule-deploy.properties. The collecting pass has to come first because the later passes only
 * remove from the map.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnusedPropertiesInPropertiesFileCheck extends Rule {
	
	public Logger logger = LoggerFactory.getLogger(UnusedPropertiesInPropertiesFileCheck.class);
	
	
	/**
	 * Maps each property key to the path of the .properties file that defined it. A key defined in
	 * several files keeps only the path written last, so it yields at most one issue. process
	 * fills this map and does not reset it.
	 */
	private HashMap<String, String> propertiesHashMap = new HashMap<String, String>();
	private List<Issue> unusedPropertyList = new ArrayList<Issue>();
	
	public UnusedPropertiesInPropertiesFileCheck() {
		logger.info("Init - UnusedPropertiesInPropertiesFileCheck");
	}
	
	RuleInitializer ruleInitializer = new RuleInitializer();
	
	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		
		
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			if (filePath.endsWith(".properties")) {
				setPropertiesHashMap(filePath, fileContent);
			}
		}
		
		/* Remove the properties which are used in any other files */
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			
			if (!filePath.endsWith(".properties")) {
				removeUsedPropertiesFromHashMap(filePath, fileContent);
			}
		}
		
		/* Remove the properties which are used in /src/main/resources/*.dwl and /src/main/mule/*.xml */
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// The separator in front of src means a path that starts with src itself does not
			// match. These files already went through the placeholder pass; here any plain
			// occurrence of the key counts as a use.
			if (filePath.contains(File.separatorChar + "src" + File.separator + "main" + File.separator + "resources" + File.separator)
					&& filePath.endsWith(".dwl")) {
				removeUsedPropertiesInSourcesFromHashMap(filePath, fileContent);
			}
			if (filePath.contains(File.separatorChar + "src" + File.separator + "main" + File.separator + "mule" + File.separator)
					&& filePath.endsWith(".xml")) {
				removeUsedPropertiesInSourcesFromHashMap(filePath, fileContent);
			}
		}
		
		/* get the remaining properties from the hashmap and generate issues */
		if (propertiesHashMap.size() > 0 && !propertiesHashMap.isEmpty()) {
			for (String property : propertiesHashMap.keySet()) {
				
				String fname = Utilities.getFileNameFromAbsolutePath(propertiesHashMap.get(property));
				if(!fname.equals("mule_export.properties") && !fname.equals("mule-deploy.properties")) {
					unusedPropertyList.add(ruleInitializer.createIssue(fname, "", "TBD",
							"Unused Property : " + property, "Remove if not needed", "MINOR", "OPEN"));
				}
			}			
		}
		
		// Drops duplicate issues as judged by Issue.equals.
		unusedPropertyList = unusedPropertyList.stream().distinct().collect(Collectors.toList());
		logger.debug("Reutn " + unusedPropertyList.size() + " Issues @UnusedPropertiesInPropertiesFileCheck");
		
		return unusedPropertyList;
	}
	
	private void removeUsedPropertiesInSourcesFromHashMap(String filePath, String fileContent) {
				
		// get the keys from the hashMap
		Set<String> propertySet = new HashSet<String>(propertiesHashMap.keySet());
		
		// Loops over a copy of the key set so keys can be removed from the map inside the loop.
		// The test is a bare substring match, so content containing "db.hostname" also clears the
		// key "db.host".
		for (String property : propertySet) {
			if (fileContent.contains(property)) {
				propertiesHashMap.remove(property);
			}
		}		
	}

	private void removeUsedPropertiesFromHashMap(String fileName, String fileContent) {
		List<String> usedProperties = new ArrayList<String>();
		// Matches are gathered first and removed in a second loop, because removing from the map
		// while iterating its keySet would throw ConcurrentModificationException. Example: content
		// with "${db.host}" clears only the exact key db.host.
		for (String property : propertiesHashMap.keySet()) {
			if (fileContent.contains("${" + property + "}") || fileContent.contains("![p['" + property + "']]")) {
				usedProperties.add(property);
			}
		}
		for (String property : usedProperties) {
			propertiesHashMap.remove(property);
		}
	}
	
	private void setPropertiesHashMap(String filePath, String fileContent) {
		
		for(String line : fileContent.split("\n")) {
			
			if(line.startsWith("#")) {
				continue;
			} else if (line == null || line.equals("")) {
				continue;
			} else if (line.matches("\n")) {
				continue;
			} else if (line.matches("\r\n")) {
				continue;
			} else if (line.matches("\r")) {
				continue;
			} else {
				if(line.contains("=")) {
					// Key is everything before the first "=", without the spaces around it: "a.b = 1"
					// stores "a.b". Lines using ":" as the separator or without "=" are skipped.
					propertiesHashMap.put(line.substring(0, line.indexOf("=")).trim(), filePath);
				}
			}
		}
	}

}
