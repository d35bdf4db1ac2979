/*
 * Reports values wrapped as encrypted (![...]) in property and YAML files whose keys are not
 * listed in the secureProperties array of the project's mule-artifact.json. process works out the
 * project root from the resource paths and reads that array once. It also loads the file-name
 * exclusions from the bundled application.properties, then passes the array to a checker for each
 * file type. The YAML checker first flattens nested maps into dotted key=value lines using the two
 * toProperties overloads. Both checkers add to the issueList field, which process deduplicates and
 * returns.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class EncryptedKeysMuleArtifactExistenceCheck extends Rule {
	public Logger logger = LoggerFactory.getLogger(EncryptedKeysMuleArtifactExistenceCheck.class);

	/**
	 * Shared by both checkers and kept across process calls on the same instance.
	 */
	List<Issue> issueList = new ArrayList<Issue>();
	
	/** 
	 * constructor for this rule
	 */
	
	public EncryptedKeysMuleArtifactExistenceCheck() {
		logger.info("Init - EncryptedKeysMuleArtifactExistenceCheck");
	}
	
	RuleInitializer ruleInitializer = new RuleInitializer();
	
	
	/**
	 * process method which gets invoked for every rule
	 */
	

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// The project root comes from a resource path under the project's src/main folder, or
		// else from the first one; an empty map throws NoSuchElementException.
		String projectNamePath =	resources.entrySet().iterator().next().getKey();
		String srcMainFolder = File.separator + "src" + File.separator + "main" + File.separator;
		for (String path : resources.keySet()) {
			if (path.contains(srcMainFolder)) {
				projectNamePath = path;
				break;
			}
		}

		String projectRootPath ="";

        if(projectNamePath.contains(srcMainFolder)) {

            // Example: /p/src/main/resources/a.yaml gives root /p; substringBeforeLast cuts at the
            // last src/main, so a deeper nested copy decides the root.
            projectRootPath = StringUtils.substringBeforeLast(projectNamePath,srcMainFolder);
        } else {
            // Without a "src" folder the root becomes the path up to its last separator, e.g.
            // "/p/pom.xml" gives "/p".
            projectRootPath = StringUtils.substringBeforeLast(projectNamePath,File.separator);

        }

		JSONParser jsonParser = new JSONParser();
		// Stays an empty array when the JSON file is missing or unparsable, but becomes null when
		// it parses without a secureProperties key; both checkers report every encrypted key in
		// either case.
		JSONArray jsonArray = new JSONArray();
		// mule-artifact.json must sit directly in the derived project root.
		try (FileReader reader = new FileReader(projectRootPath + File.separator + "mule-artifact.json")) {

			JSONObject jsonObject =	(JSONObject) jsonParser.parse(reader);

			jsonArray = (JSONArray) jsonObject.get("secureProperties");


		} catch (IOException | ParseException e) {

			e.printStackTrace();
		}
		
		
		 List<String> excludePropertyFiles = new ArrayList<>();


		    try (InputStream input = this.getClass().getClassLoader().getResourceAsStream("application.properties")) {

		        Properties properties = new Properties();    

		        properties.load(input);

		        String excludedPropertyFileNames = properties.getProperty("excluded.property.files");

		        excludePropertyFiles = Arrays.asList(excludedPropertyFileNames.split(","));

		    } catch (IOException ex) {
		        logger.error("Error while fetchinig properties information");
		        ex.printStackTrace();
		    }
			
			
		 
		 
		 
		for (Map.Entry<String, String> entry : resources.entrySet()) {

			String filePath = entry.getKey();

			String fileContent = entry.getValue();
			
			String fileName = FilenameUtils.getName(filePath);
			
			// Only .properties files under src/main/resources whose name is not excluded are
			// checked.
			if(!(excludePropertyFiles.contains(fileName)) && (filePath.endsWith(".properties") && filePath.contains(File.separator+"src" + File.separator + "main" + File.separator + "resources" + File.separator))) {
				
				checkEncryptedPropertyKeysInMuleArtifact(filePath, fileContent,jsonArray);
			}
			
			if(!(excludePropertyFiles.contains(fileName)) && (filePath.endsWith(".yaml") || filePath.endsWith(".yml") && filePath.contains(File.separator+"src" + File.separator + "main" + File.separator + "resources" + File.separator))) {
				
				checkEncryptedPropertyYAMLKeysInMuleArtifact(filePath, fileContent, jsonArray);
			}
			
		}
		issueList = issueList.stream()
                .distinct()
                .collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " issues @EncryptedKeysMuleArtifactExistenceCheck");
		return issueList;
	}

	/**
	 * Works in two passes: the first collects every key whose value is wrapped as ![...], and the
	 * second looks each key up by exact string in the secureProperties array. With
	 * secureProperties ["db.password"], db.password=![x] passes and api.key=![y] is reported;
	 * plain values are never reported here.
	 */
	private void checkEncryptedPropertyKeysInMuleArtifact(String filePath, String fileContent, JSONArray jsonArray) {
		
		Issue issue = null;
		String value="";
		String key="";
		
		Map<String,String> propertiesMap = new HashMap<String, String>();
		
		try (InputStream input = new FileInputStream(filePath)) {

			Properties properties = new Properties();

			properties.load(input);
			
			

			List<Object> propertyList = new ArrayList<Object>(properties.keySet());

			for(int i=0;i<propertyList.size();i++) {
				
				
				key = propertyList.get(i).toString();
				
				value = properties.get(key).toString();

				if(value.startsWith("![") && value.endsWith("]")) {


					propertiesMap.put(key, value);

				}

				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			
			boolean found = false;
			
			for( Map.Entry<String, String> entry : propertiesMap.entrySet()) {
				
				found = false;
				
				key = entry.getKey();
				
				value= entry.getValue();
				
				if(value.endsWith("]") && value.startsWith("![")) {
					
					try {
						
						// size throws NullPointerException when secureProperties was absent; the
						// catch below turns that into the same issue as a key that is not listed.
						if(jsonArray.size() > 0 || !jsonArray.isEmpty()) {
							
							
							for(int j=0;j<jsonArray.size();j++ ) {
								
								// Entries are compared through toString, so a non-string entry
								// matches only if its text equals the key.
								String securePropertyName =jsonArray.get(j).toString();
								
								
								if(key.equals(securePropertyName)) {
									
									found = true;
									
									break;
								}
							}
							
						}
						
						if(!(found)) {
							
							issue = new Issue(Utilities.getFileNameFromAbsolutePath(filePath),
									Utilities.getFileNameFromAbsolutePath(filePath), "TBD",
									"Found Encrypted data : " + key + ", which wasn't configured in secureProperties (mule-artifact.json)",
									"Encrypted data should always configure in  secureProperties (mule-artifact.json)", "Error", "MAJOR",
									"OPEN");
							
							issueList.add(issue);
						}
						
						
						
					} catch (NullPointerException npEx) {
						
						logger.error("Mule Artifact Json wasn't configured with encrypted Data");
						
						issue = new Issue(Utilities.getFileNameFromAbsolutePath(filePath),
								Utilities.getFileNameFromAbsolutePath(filePath), "TBD",
								"Found Encrypted data : " + key + ", which wasn't configured in secureProperties (mule-artifact.json)",
								"Encrypted data should always configure in  secureProperties (mule-artifact.json)", "Error", "MAJOR",
								"OPEN");
						
						issueList.add(issue);
					}
				}
			}



		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	

	/**
	 * Parses the YAML with SnakeYAML into a TreeMap, so top-level keys are visited in sorted
	 * order. It flattens the map and checks each line of the form key=![...]. For db: {password:
	 * "![x]"} the line is db.password=![x]; splitting at =![ gives the key db.password and the
	 * value x], and the key is reported unless secureProperties contains db.password.
	 */
	private void checkEncryptedPropertyYAMLKeysInMuleArtifact(String filePath, String fileContent, JSONArray jsonArray) {
		
		Issue issue = null;
		
		Yaml yaml = new Yaml();

		try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
			// loadAs needs a mapping at the document root; any parse or cast failure is caught
			// below and logged, and the file yields no issues.
			TreeMap< String, Map< String, Object > > config = yaml.loadAs(in, TreeMap.class);
			String propertiesText = toProperties(config);
			
			
			// Lines end with the platform separator written by %n, so splitting on any run of CR
			// or LF works on every platform and drops blank lines.
			String[] yamlProperties = propertiesText.split("[\\r\\n]+");
			
			for(int i=0;i<yamlProperties.length;i++) {
				
				if(yamlProperties[i].contains("=![") && yamlProperties[i].endsWith("]") ) {
					
					String [] yamlProperty = yamlProperties[i].split("=!\\[");
					
					String yamlPropertyKey = yamlProperty[0];
					
					String yamlPropertyValue = yamlProperty[1];

					if(yamlPropertyValue.endsWith("]")) {

						// A null jsonArray means no key is configured.
						if(jsonArray == null || !(jsonArray.contains(yamlPropertyKey))) {

							issue = new Issue(Utilities.getFileNameFromAbsolutePath(filePath),
									Utilities.getFileNameFromAbsolutePath(filePath), "TBD",
									"Found Encrypted data on : " + yamlPropertyKey + ", which wasn't configured in secureProperties (mule-artifact.json)",
									"Encrypted data should always be configured in  secureProperties (mule-artifact.json)", "Error", "MAJOR",
									"OPEN");
							
							issueList.add(issue);
							

						}
					}

				}
				
			}
			


		} catch (Exception ex) {
			logger.error("Error while Parsing the file : " + Utilities.getFileNameFromAbsolutePath(filePath) );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * A top-level entry whose value is not a map, such as name: app, is skipped, so only keys at
	 * least two levels deep reach the check.
	 */
	private String toProperties(TreeMap<String, Map<String, Object>> config) {
		         StringBuilder sb = new StringBuilder();
		         for (String key : config.keySet()) {
			             if (config.get(key) instanceof Map) {
				                 sb.append( toProperties(key, config.get(key)) );
				             }
			         }
		         return sb.toString();
		     }

	 /**
	  * Recursively joins each key to its parent path with a dot and emits one key=value line per
	  * non-map leaf, e.g. {a:{b:{c:1}}} gives a.b.c=1; lists are written in their toString form,
	  * and a null leaf throws NullPointerException, which aborts the whole file in the caller.
	  */
	 private String toProperties(String key, Map<String, Object> map) {
         StringBuilder sb = new StringBuilder();
        for (String mapKey : map.keySet()) {
        	    if (map.get(mapKey) instanceof Map) {
	        	        sb.append( toProperties(String.format("%s.%s", key, mapKey), (Map<String, Object>)map.get(mapKey)) );
	        	    } else {
	        	    sb.append(String.format("%s.%s=%s%n", key, mapKey, map.get(mapKey).toString()) );
	        	    }
        	}
        return sb.toString();
        }

}
