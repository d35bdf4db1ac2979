package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is implementation of {@link Rule} to check proper naming convention of various flows.
 * All valid process names should be space separated words starting with an uppercase letter.
 * For example names - <code> (Send Reminder To Customer) (Send Reminder) </code> are valid names.
 */

public class ComponentNamingConventionCheck extends Rule {

	/* Logger instance */
	public Logger logger = LoggerFactory.getLogger(ComponentNamingConventionCheck.class);

	/**
	 * Constructor method for {@link ComponentNamingConventionCheck} which will print info-log
	 * on trigger.
	 */
	public ComponentNamingConventionCheck() {
		logger.info("Init - ComponentNamingConventionCheck");
	}
	/* An array list which holds all issue's found */
	private List<Issue> issueList = new ArrayList<>();

	/* An array list which holds list of invalid names */
	private List<String> invalidComponentNames = null;

	/** Rule Initializer object, responsible for creating Issue object. */
	RuleInitializer ruleInitializer = new RuleInitializer();

	/**
	 * Parses through each flow XML and checks the naming convention of processes
	 * present in it.
	 * @param resources a HashMap of filename and its content
	 * @return {@link java.util.List}&lt{@link Issue}&gt must not be null.
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		// Each matching file adds to issueList, which is a field and is never cleared, so calling
		// process twice on one instance reports issues from both calls.
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// Only XML under a src/main/mule directory is checked; the path test uses
			// File.separator, so a key built with the other platform's separator never matches.
			if (filePath.endsWith(".xml") && filePath.contains(File.separator+"src"+File.separator+"main"+File.separator+"mule"+File.separator)) {
				findComponentNaming(filePath, fileContent);
			}
		}
		/* Removes Duplicates Issue's*/

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		// Duplicates are removed by Issue.equals, so two findings with identical fields count
		// once.
		logger.info("Return : "+issueList.size()+" Issues @ComponentNamingConventionCheck");

		return issueList;
	}

	/**
	 * Checks validity of given component name. All valid process names
	 * should be <b>space separated words with the first letter as an uppercase</b>;
	 * names containing "Set " are always accepted.
	 * @param componentName
	 * @return <code>true</code> if componentName is valid <code>false</code> otherwise
	 */

	private boolean isValidComponentName(String componentName) {
		try {
			/* This checks for Set Variable components. */
			if(componentName.contains("Set ")){
				return true;
			}
			// A name with no space gives one element, so single words such as "Logger" fail; "Log
			// payload" passes because only the first character is checked for uppercase.
			String[] nameWords=componentName.split(" ");
			/* Check length of name and all the ruels. If all matches then its a valid name */
			if(nameWords!= null && nameWords.length > 1 && (Character.isUpperCase(componentName.charAt(0)))){
				return true;
			}
			return false;
		} catch (Exception ex) {
			logger.error("Error while Checking Naming pattern ");
			return false;
		}
	}

	/**
	 * Recursive method, parses through each child Node of a flow XML and 
	 * checks validity of its name.
	 * @param invalidNames list of strings which holds all the invalid component names.
	 * @param flowName name of flow. For reporting purpose.
	 * @param childNodes {@link NodeList} of XML
	 * @return list of strings which holds all the invalid component names.
	 */
	private List<String> validateComponetNamingConvention(List<String> invalidNames, String flowName, NodeList childNodes) {
		logger.debug("Validating "+childNodes.getLength()+" : Components in "+flowName);
		// The debug log above already calls getLength, so a null list throws there before this
		// null check is reached.
		if (childNodes != null && childNodes.getLength() > 0) {
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				String componentName = "";
				// Whitespace text nodes and flow-ref elements are skipped; flow-ref names are not
				// judged by this rule.
				if(!node.getNodeName().equals("#text") && !node.getNodeName().equals("flow-ref")){
					// Elements without doc:name are neither reported nor descended into, so their
					// children are never checked.
					if (node.getAttributes() != null && node.getAttributes().getNamedItem("doc:name") != null) {
						componentName = node.getAttributes().getNamedItem("doc:name").getNodeValue();
						logger.debug("Cheking "+componentName+" : Coponent Name is proper or not in "+flowName);
						if ( isValidComponentName(componentName)) {
							// Children are checked only when the parent name is valid; an invalid
							// parent is reported alone and hides any invalid names nested under
							// it.
							validateComponetNamingConvention(invalidNames, flowName,node.getChildNodes());
						} else {
							invalidNames.add(componentName);
						}
					}
				}
			}
			return invalidNames;
		} else {
			return invalidNames;
		}
	}

	/**
	 * Parses through each flow's XML and checks the naming pattern of processes in it and adds
	 * them to issueList if their naming pattern is invalid.
	 * 
	 * @param fileName name of XML being parsed
	 * @param fileContent content of XML being parsed
	 */
	private void findComponentNaming(String fileName, String fileContent) {
		// Files that never mention "<mule" are skipped without parsing.
		if (!fileContent.contains("<mule")) {
			return;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;
		try {
			/* External entities and DTDs are not resolved while parsing */
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {
			// If newDocumentBuilder fails, dBuilder stays null and the parse below throws a
			// NullPointerException.
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			return;
		}

		// A file that does not parse was skipped above
		Node xmlRootNode = doc.getDocumentElement();

		NodeList flowRootNodes = xmlRootNode.getChildNodes();
		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			if (!flowRootNodes.item(i).getNodeName().equals("#text")) {
				Node flowRootNode = flowRootNodes.item(i);
				if(flowRootNode.getNodeName().equals("flow")|| flowRootNode.getNodeName().equals("sub-flow")){
					// The list is reset per flow so each issue is attributed to the flow it came
					// from.
					invalidComponentNames = new ArrayList<String>();
					// A flow or sub-flow element without a name attribute makes getNamedItem
					// return null and this line throws.
					String flowName = flowRootNode.getAttributes().getNamedItem("name").getNodeValue();
					if (Utilities.isValidFlowName(flowName)){
						NodeList flowChildNodes = flowRootNode.getChildNodes();
						invalidComponentNames = validateComponetNamingConvention(invalidComponentNames, flowName, flowChildNodes);
						if (invalidComponentNames != null && invalidComponentNames.size() > 0) {
							for (int k = 0; k < invalidComponentNames.size(); k++) {
								issueList.add(ruleInitializer.createIssue(fileName, flowName,"TBD"," Component naming convention not followed for '"+invalidComponentNames.get(k)+"'", " Change component name '"+invalidComponentNames.get(k)+"' with a space separated words and first letter as an uppercase", "MINOR", "OPEN"));
							}
						}
					}else{
						logger.error("Error in Mule Flow Name");
						// An invalid flow name is reported without checking that flow's
						// components.
						issueList.add(ruleInitializer.createIssue(fileName, "", "TBD",flowName+" is not a proper flow name"," Change the flow name 'with hyphen separated, lowercase words'", "MINOR", "OPEN"));
					}
				}
			}
		}
	}
}
