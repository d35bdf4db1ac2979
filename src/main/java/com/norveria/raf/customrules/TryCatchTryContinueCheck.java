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
 * Short Description: a try scope should handle its errors without swallowing them
 * Long description: Check if a try scope has an error-handler, and report an on-error-continue
 * inside a try's error-handler since it swallows the error
 * 
 */
public class TryCatchTryContinueCheck extends Rule 
{
	
	public Logger logger = LoggerFactory.getLogger(TryCatchTryContinueCheck.class);
	private List<Issue> issueList = new ArrayList<Issue>();

	public TryCatchTryContinueCheck() {
		logger.info("Init - TryCatchTryContinueCheck");
	}
	
	RuleInitializer ruleInitializer = new RuleInitializer();
	
	
	/***
	 * This will called from RuleProcessor, and returns list of issue
	 * 
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		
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
				// executing method to find all try scopes
				findTryScopes(filePath, fileContent);
			}
		}

		//removing duplicate copies from list if any
		issueList = issueList.stream()
				.distinct()
				.collect(Collectors.toList());
		
		logger.debug("Return " + issueList.size() + " issues @TryCatchTryContinueCheck");
		return issueList;
	}
	

	/***
	 * This will find all the try scopes, at any depth, and check their error-handler
	 * 
	 * @param filePath
	 * @param fileContent
	 */
	private void findTryScopes(String filePath, String fileContent) {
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

		// every try scope in the file, at any depth
		NodeList tryNodes = doc.getElementsByTagName("try");

		// getElementsByTagName returns the tries in document order, nested ones included; only the
		// tag name try without a prefix matches.
		for (int i = 0; i < tryNodes.getLength(); i++) {
			Node tryNode = tryNodes.item(i);
			String flowName = getFlowName(tryNode);
			Node docName = tryNode.getAttributes().getNamedItem("doc:name");
			// A try without doc:name is reported under the name try.
			String tryName = docName != null ? docName.getNodeValue() : "try";
			boolean errorHandler = false;
			NodeList tryChilds = tryNode.getChildNodes();
			// Only direct children are examined, so an inner try's error-handler does not count
			// for the outer try.
			for (int j = 0; j < tryChilds.getLength(); j++) {
				// Whitespace between elements shows up as "#text" nodes, so they are skipped
				if (tryChilds.item(j).getNodeName().equals("#text"))
					continue;
				Node tryChild = tryChilds.item(j);
				if (tryChild.getNodeName().equals("error-handler")) {
					errorHandler = true;
					NodeList handlerChilds = tryChild.getChildNodes();
					// Each on-error-continue adds an issue; for one try these are equal and the
					// distinct step keeps one. on-error-propagate is not reported.
					for (int k = 0; k < handlerChilds.getLength(); k++) {
						// on-error-continue swallows the error raised inside the try
						if (handlerChilds.item(k).getNodeName().equals("on-error-continue")) {
							issueList.add(ruleInitializer.createIssue(
									filePath,
									flowName,
									"TBD",
									"try '" + tryName + "' in '" + flowName + "' uses on-error-continue: the error is swallowed",
									"Use on-error-propagate, or make sure the error is logged and handled on purpose",
									"MINOR", "OPEN"));
						}
					}
				}
			}
			// A try gets this issue only when none of its direct children is an error-handler, so
			// it never also gets the on-error-continue issue.
			if (!errorHandler) {
				issueList.add(ruleInitializer.createIssue(
						filePath,
						flowName,
						"TBD",
						"try '" + tryName + "' in '" + flowName + "' has no error-handler",
						"Add an error-handler to the try scope to handle its errors",
						"MINOR", "OPEN"));
			}
		}
	}

	/***
	 * Name of the top-level flow or sub-flow that holds the node, or "try" when there is none
	 */
	private String getFlowName(Node node) {
		// For <mule><flow name="f"><try>, the walk steps from try to flow, whose parent mule is
		// the root, and returns f. A top-level element without a name gives its node name, such as
		// flow; a try that is itself the root gives try.
		Node current = node;
		while (current.getParentNode() != null && current.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
			Node parent = current.getParentNode();
			if (parent.getParentNode() != null && parent.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
				// current is a direct child of the root element
				Node nameAttribute = current.getAttributes().getNamedItem("name");
				return nameAttribute != null ? nameAttribute.getNodeValue() : current.getNodeName();
			}
			current = parent;
		}
		return "try";
	}
}
