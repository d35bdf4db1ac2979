/*
 * Flags set-variable and ee:set-variable elements, at any depth inside a Mule XML file, whose
 * variableName fails the camel case test. process filters the resources to XML under
 * src/main/mule, findVariableNames parses each one and hands every top-level element to
 * evaluateRecursively, and the recursion adds to the shared issueList field. The top-level
 * element's name attribute, or its tag when it has none, is carried down as the location of every
 * issue found beneath it. Issues are de-duplicated before they are returned.
 */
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Flags set-variable and ee:set-variable names that are not in camel case: the name must start
 * with a lower-case letter and hold no '-', '_' or space.
 */
public class FlowVariableNameCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(FlowVariableNameCheck.class);

	/**
	 * Instance field filled by evaluateRecursively and not cleared at the start of process, so a
	 * second call on this object still returns the earlier issues.
	 */
	private List<Issue> issueList = new ArrayList<>();

	public FlowVariableNameCheck() {
		logger.info("Init - FlowVariableNameCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	/**
	 * Built with File.separator so the substring test matches platform paths; files in subfolders
	 * of src/main/mule match too.
	 */
	private static final String MULE_FOLDER = File.separator + "src" + File.separator + "main" + File.separator
			+ "mule" + File.separator;

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// This filter looks only at the path; findVariableNames drops content that is null or
			// has no "<mule".
			if (filePath.endsWith(".xml") && filePath.contains(MULE_FOLDER)) {
				findVariableNames(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @FlowVariableNameCheck");
		return issueList;
	}

	private void findVariableNames(String fileName, String fileContent) {

		// A cheap text test before parsing, so non-Mule XML under the folder never reaches the
		// parser.
		if (fileContent == null || !fileContent.contains("<mule")) {
			return;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

		// Keep external entities and DTDs from being loaded
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e0) {
			e0.printStackTrace();
		}
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {
			// A parse failure only prints a stack trace and leaves doc null, which the check below
			// turns into a silent skip.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}
		// a file that could not be parsed is skipped
		if (doc == null) {
			return;
		}

		Node root = doc.getDocumentElement();
		NodeList rootChild = root.getChildNodes();
		// Each direct child of the root starts its own walk with its own location, e.g. a flow
		// named "orders" labels every set-variable inside it with "orders".
		for (int i = 0; i < rootChild.getLength(); i++) {
			Node tempRoot = rootChild.item(i);
			if (tempRoot.getNodeType() == Node.ELEMENT_NODE) {
				// the flow name is the location; elements without a name use their element name
				String location = ((Element) tempRoot).getAttribute("name");
				if (location.isEmpty()) {
					location = tempRoot.getNodeName();
				}
				evaluateRecursively(tempRoot, fileName, location);
			}
		}
	}

	//check every set-variable and ee:set-variable below the node, at any depth
	public void evaluateRecursively(Node n, String fileName, String location) {

		NodeList list = n.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node childNode = list.item(i);
			if (childNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) childNode;
			// hasAttribute is tested before isCamelCase, so an element with no variableName
			// attribute is never reported.
			if ((element.getNodeName().equals("set-variable") || element.getNodeName().equals("ee:set-variable"))
					&& element.hasAttribute("variableName") && !isCamelCase(element.getAttribute("variableName"))) {
				issueList.add(ruleInitializer.createIssue(fileName, location, "TBD",
						element.getAttribute("variableName") + " is used as variable name",
						"Variable name should be in camel case and start with a lower-case letter", "MINOR", "OPEN"));
			}
			// Recursion runs for every element child, reported or not, with the same location, so
			// nested scopes are searched too.
			evaluateRecursively(childNode, fileName, location);
		}
	}

	// camel case here: starts with a lower-case letter and holds no '-', '_' or space
	private boolean isCamelCase(String name) {
		// Examples: "orderId" passes; "OrderId" fails on the capital first letter; "order_id" and
		// "order-id" fail on the separator; "1st" fails because a digit is not lower case; ""
		// fails the empty test, which also keeps charAt(0) from throwing.
		return !name.isEmpty() && Character.isLowerCase(name.charAt(0)) && !name.contains("-")
				&& !name.contains("_") && !name.contains(" ");
	}
}
