package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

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

/***
 * 
 * Short Description: a main flow should limit its concurrency
 * Long description: Check if a main flow (started by a listener or scheduler) sets the maxConcurrency attribute
 * 
 */
public class MaxConcurrencyCheck extends Rule 
{
	
	public Logger logger = LoggerFactory.getLogger(MaxConcurrencyCheck.class);
	private List<Issue> issueList = new ArrayList<Issue>();

	public MaxConcurrencyCheck() {
		logger.info("Init - MaxConcurrencyCheck");
	}
	
	RuleInitializer ruleInitializer = new RuleInitializer();
	
	
	/***
	 * This will called from RuleProcessor, and returns list of issue
	 * 
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		
		// Paths must contain the platform separator to match, so a key with no separator before
		// "src" is skipped.
		for (Map.Entry<String, String> entry : resources.entrySet())
		{
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// Only XML under src/main/mule is scanned
			if ( filePath.endsWith(".xml") && (filePath.contains(File.separator + "src"
					+ File.separator
					+ "main"
					+ File.separator
					+ "mule" + File.separator)))
			{
				// executing method to find main flows without maxConcurrency
				findMaxConcurrency(filePath, fileContent);
			}
		}

		//removing duplicate copies from list if any
		issueList = issueList.stream()
				.distinct()
				.collect(Collectors.toList());
		
		logger.debug("Return " + issueList.size() + " issues @MaxConcurrencyCheck");
		return issueList;
	}
	

	/***
	 * This will find all the main flows and report those without a maxConcurrency attribute
	 * 
	 * @param filePath
	 * @param fileContent
	 */
	private void findMaxConcurrency(String filePath, String fileContent) {
		// validate the mule xml file
		if (!fileContent.contains("<mule"))
			return;
		
		// variables to hold DOM parsing data
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

		// Document builder , parsing the document to find nodes
		try {
			// disable external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}
		// a file that could not be parsed is skipped
		if (doc == null)
			return;

		// variables to hold nodes and attributes and values etc
		Node xmlRootNode = doc.getDocumentElement();
		// Only direct children of the root are checked, so sub-flows and nested flows are never
		// reported.
		NodeList flowRootNodes = xmlRootNode.getChildNodes();

		// iterating and getting all content in the xml file
		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			// Whitespace between elements shows up as "#text" nodes, so they are skipped
			if(flowRootNodes.item(i).getNodeName().equals("#text"))
				continue;
			else {
				Node flowRootNode = flowRootNodes.item(i);
				// only main flows: the first element child is a listener or a scheduler
				if (flowRootNode.getNodeName().equals("flow") && isMainFlow(flowRootNode)
						&& flowRootNode.getAttributes().getNamedItem("maxConcurrency") == null) {
					Node nameAttribute = flowRootNode.getAttributes().getNamedItem("name");
					// An unnamed main flow is still reported, with an empty name.
					String flowName = nameAttribute != null ? nameAttribute.getNodeValue() : "";
					issueList.add(ruleInitializer.createIssue(
							filePath,
							flowName,
							"TBD",
							"flow '" + flowName + "' does not set maxConcurrency",
							"Set the maxConcurrency attribute on " + flowName + " to limit parallel processing",
							"MINOR", "OPEN"));
				}
			}
		}
	}

	/***
	 * A main flow starts with a listener or a scheduler as its first element
	 */
	private boolean isMainFlow(Node flowNode) {
		// Only the first element child decides. Text and comment nodes before it are skipped by
		// node type, and a flow with no element children is not a main flow.
		NodeList flowChilds = flowNode.getChildNodes();
		for (int i = 0; i < flowChilds.getLength(); i++) {
			if (flowChilds.item(i).getNodeType() == Node.ELEMENT_NODE) {
				String firstName = flowChilds.item(i).getNodeName();
				// Substring test: "http:listener", "vm:listener" and "scheduler" all count. A flow
				// that begins with a logger and has a listener later does not.
				return firstName.contains("listener") || firstName.contains("scheduler");
			}
		}
		return false;
	}
}
