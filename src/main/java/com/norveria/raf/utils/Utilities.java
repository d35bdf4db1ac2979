/*
 * Static helpers for a review run: executeReview runs a DefaultRuleProcessor over a
 * DefaultReviewProject and strips the project's absolute path from issue file names, and
 * exportIssuesToCSV writes such a list to a file. The remaining methods build issues, check names
 * and values, and read the artifactId from the resource map. BuildProjectXML runs the XmlSqlMain
 * load and keeps its DbWrapper in the shared static dbw.
 */
package com.norveria.raf.utils;

import com.norveria.raf.issue.Issue;
import com.norveria.raf.project.DefaultReviewProject;
import com.norveria.raf.project.ReviewProject;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.ruleprocessor.DefaultRuleProcessor;
import com.norveria.raf.ruleprocessor.RuleProcessor;
import com.norveria.raf.xmlsql.DbWrapper;
import com.norveria.raf.xmlsql.XmlSqlMain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utilities implements Serializable{

	/**
	 * To Provide Any Common API and utility function 
	 */

	private static final long serialVersionUID = 1L;
	static String projectPath;
	static String username = "root";
	static String password = "root";
	static String basePath = "jdbc:sqlite:demo.db";
	static String databaseName = "mydatabase";
	
	public static Logger logger = LoggerFactory.getLogger(Utilities.class);
	public Logger log = LoggerFactory.getLogger(Utilities.class);

	public Utilities() {
		logger.info("Init - Utilities");
	}
	
	
	/**
	 * Null until BuildProjectXML assigns the wrapper of the last XML-to-database build.
	 */
	public static  DbWrapper dbw = null ;
	
	public static List<Issue> executeReview(String username, String password, String projectPath, boolean loadFromSvnFlag){
		ReviewProject reviewProject = new DefaultReviewProject(projectPath);
		RuleProcessor ruleProcessor = new DefaultRuleProcessor(reviewProject);

		logger.info("Initializing Custom Rules");
		Rule[] rules =  {}; // Initialize 0.
		for(Rule rule:rules){
			logger.info("Adding Custom Rules into Rule Processor");
			ruleProcessor.addRule(rule);
		}

		List<Issue> issues = ruleProcessor.findIssues();
		// Exclude absolute path From filename
		for ( int i=0 ; i<issues.size() ; i++){
			String fileName = issues.get(i).getFileName();
			// For example projectPath proj run from /home/u resolves to /home/u/proj, so the file
			// name /home/u/proj/src/a.xml becomes /src/a.xml.
			String absPath = new File(projectPath).getAbsolutePath();
			if ( fileName.contains(absPath) ){
				// Pattern.quote is needed because replaceFirst treats its first argument as a
				// regex, and paths can hold dots or backslashes.
				issues.get(i).setFileName(fileName.replaceFirst(Pattern.quote(absPath), ""));
			}
		}
			
		logger.info("Nubmer of issues in "+ projectPath +" "+issues.size());
		return issues;
	}
	
	
	
	/**
	 * Writes a header of eight columns, then one row per issue numbered from 1; a null field
	 * prints as the text null.
	 */
	public static void exportIssuesToCSV(List<Issue> issues, String fileAbsolutePath) throws FileNotFoundException
    {    
        PrintWriter pw = null;
		try {
			pw = new PrintWriter(new File(fileAbsolutePath));
		} catch (FileNotFoundException e) {
			logger.info("Unable to open csv file for writing");
			e.printStackTrace();
			// The rethrown exception carries no message; the cause appears only in the printed
			// stack trace.
			throw new FileNotFoundException();
		}
        StringBuilder sb = new StringBuilder();
        
        int loop_counter = 1 ;
        sb.append("S. No." + ",");
        sb.append("Module Name" + ",");
        sb.append("File Name" + ",");
        sb.append("Location" + ",");
        sb.append("Observation" + ",");
        sb.append("Recommendation" + ",");
        sb.append("Severity" + ",");
        sb.append("Status" + "\n");
        
        for ( Issue issue : issues )
        {
        	sb.append(loop_counter + ",");
            sb.append(issue.getModuleName() + ",");
            sb.append(issue.getFileName() + ",");
            sb.append(issue.getLocation() + ",");
            sb.append(issue.getObservation() + ",");
            sb.append(issue.getRecommendation() + ",");
            sb.append(issue.getSeverity() + ",");
            sb.append(issue.getStatus() + "\n");
            loop_counter++;
        }
        pw.write(sb.toString());
        pw.close();
        logger.info( "Wrote issues to : " + fileAbsolutePath);
        
    }

	
	
	/**
	 * buildXMLSQL rebuilds the tables and loads the files first, so dbw is copied only once it
	 * holds the new wrapper.
	 */
	public static void BuildProjectXML(String path){
		XmlSqlMain.buildXMLSQL(path);
		// put reference here
		dbw = XmlSqlMain.dbw ; 
	}

	public static Issue createIssue(String fileName, String location, String moduleName, String observation,
			String recommendation, String severity, String status) {
		Issue issue = new Issue();
		// Keeps only the last path segment, so /w/app/src/api.xml is stored as api.xml.
		issue.setFileName(getFileNameFromAbsolutePath(fileName));
		issue.setLocation(location);
		issue.setModuleName(moduleName);
		issue.setObservation(observation);
		issue.setRecommendation(recommendation);
		issue.setSeverity(severity);
		issue.setStatus(status);
		return issue;
	}
	


	public static String getFileNameFromAbsolutePath(String filePath) {
		return new File(filePath).getName();
	}


	/**
	 * Returns false at the first ASCII capital letter and true otherwise, including for the empty
	 * string; my-flow1 gives true and myFlow gives false. The result is always the opposite of
	 * checkCamelCase.
	 */
	public static boolean checkLowerCase(String name) {
		boolean result = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);

			if (c >= 'a' && c <= 'z') {
				result = true;
			}

			else if (c >= 'A' && c <= 'Z') {
				result = false;
				return result;
			}

			else {
				result = true;
			}

		}

		return result;
	}
	
	
	// Check if Valid Flow Name
	public static boolean isValidFlowName(String name) {
		// A name passes if isAPIKITFlowName accepts it, or if the whole name is lowercase ASCII
		// letters, digits and hyphens, the empty string included; order-api-2 passes and Order_api
		// fails.
		String regex = "[a-z0-9-]*";

		if (isAPIKITFlowName(name)){
			return true;
		}
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(name);

		return  matcher.matches();

	}
	
	//check if a Flow _name is api-kit valid name or not
	public static boolean isAPIKITFlowName(String name) {
		// Each option is a lowercase HTTP method, a colon and one literal backslash, followed by
		// anything, so get:\orders:cfg matches and get:/orders does not.
		return name.matches("(head:\\\\|options:\\\\|get:\\\\|delete:\\\\|patch:\\\\|put:\\\\|post:\\\\).*");
	}
	
	
	
	
	public static boolean checkCamelCase(String key) {
		
		
		// Returns true at the first ASCII capital letter; maxRetries gives true, while max_retries
		// and the empty string give false.
		for (int i = 0; i < key.length(); i++) {
			
			char c = key.charAt(i); 
			if ((c >= 'a' && c<= 'z')) {
				
			}
		
			else if (c >= 'A' && c<= 'Z') {
				
				
				return true;
				
			}
			
			
			
		}
		
		return false;
	}
	
	
	public static boolean checkEncryption (String value) {
		
		// For example ![abc] and ![] give true, while ![abc gives false.
		if (value.startsWith("![") && value.endsWith("]")) {
			return true; 
		}
		return false;
	}

	/**
	 * Terms are summed once per distinct character. For example, "ab" gives 1.0, "aa" gives 0,
	 * and an empty string gives 0.
	 */
	public static double calculateShannonEntropy (String value) {
		
		double result = 0.00;
		
		for (int i =0; i < value.length(); i++) {
			// Skips characters already seen earlier, so each distinct character adds exactly one
			// term.
			if (value.indexOf(value.charAt(i)) != i) {
				continue;
			}
			double frequency =  (double)countFrequency(value, value.charAt(i))/value.length();
			// Adds -p*log2(p); for aab, p is 2/3 and 1/3, giving about 0.390 + 0.528 = 0.918.
			result -= frequency * (Math.log(frequency)/Math.log(2));
			
		}
		
		return result;
		
		
	}
	
	
	/**
	 * Counts exact, case-sensitive matches, so countFrequency("Aab", 'a') is 1.
	 */
	public static int countFrequency(String str, char ch) {
		int frequency = 0;
		
		for (int i = 0; i < str.length(); i++) {
			if (ch == str.charAt(i)) {
				frequency++;
			}
		}
		
		return frequency; 

	}
	
	
	/**
	 * Returns the artifactId of the reviewed project's root pom.xml, the one directly under the
	 * project element. The project folder is the part of a Mule XML path before its last src
	 * folder. Returns null when the resources hold no root pom.xml.
	 */
	public static String getProjectArtifactId(HashMap<String, String> resources) {
		String muleFolder = File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator;
		String pomContent = null;
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// The first matching entry picks the project; HashMap order is not defined, so when
			// several projects are present, which one is chosen is not fixed.
			if (entry.getKey().endsWith(".xml") && entry.getKey().contains(muleFolder) && entry.getValue().contains("<mule")) {
				// For example /w/app/src/main/mule/api.xml gives /w/app and the pom key
				// /w/app/pom.xml.
				String projectFolder = StringUtils.substringBeforeLast(entry.getKey(), File.separator + "src" + File.separator);
				pomContent = resources.get(projectFolder + File.separator + "pom.xml");
				// Stops at the first match even if that project has no pom.xml, and null is then
				// returned.
				break;
			}
		}
		if (pomContent == null) {
			return null;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;
		try {
			// External general and parameter entities and external DTD loading are turned off for
			// the pom parse.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {
			doc = dBuilder.parse(new InputSource(new StringReader(pomContent)));
		} catch (SAXException | IOException e) {
			logger.error("Error while Parsing pom.xml ");
			e.printStackTrace();
			return null;
		}

		// Only direct children of the root count, so artifactIds inside parent or dependencies are
		// ignored; the first direct one is returned trimmed.
		NodeList projectChildren = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < projectChildren.getLength(); i++) {
			Node child = projectChildren.item(i);
			if (child.getNodeName().equals("artifactId")) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	public static List<Issue> removeDuplicates(List<Issue> issues) {
		// Duplicates are judged by Issue's equals and hashCode; the output follows set iteration
		// order, not input order.
		Set<Issue> uniqueIssues = new HashSet<Issue>();
		uniqueIssues.addAll(issues);
		return new ArrayList<Issue>(uniqueIssues);
	
	}
	
		

}
