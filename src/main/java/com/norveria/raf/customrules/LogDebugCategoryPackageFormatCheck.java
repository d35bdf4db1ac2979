package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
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
 * This class is used to find DEBUG logger components whose category
 * is missing or is not written as a package name (e.g. com.company.app)
 */
public class LogDebugCategoryPackageFormatCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(LogDebugCategoryPackageFormatCheck.class);
	private List<Issue> issueList = new ArrayList<>();

	/**
	 * @constructor to initialize object
	 */
	public LogDebugCategoryPackageFormatCheck() {
		logger.info("Init - LogDebugCategoryPackageFormatCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	// package style: lower-case segments separated by dots, at least two segments
	private static final Pattern CATEGORY_PATTERN = Pattern.compile("[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+");

	/**
	 * @param resources HashMap<String, String>
	 * @return the issues found
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		for (Map.Entry<String, String> entry : resources.entrySet()) {

			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// Unlike the other checks, every .xml file is taken, not only those under
			// src/main/mule. Files without "<mule" are dropped in the next step.
			if (filePath.endsWith(".xml")) {
				findDebugLoggerCategoryFromXML(filePath, fileContent);
			}
		}
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @LogDebugCategoryPackageFormatCheck");
		return issueList;
	}

	private void findDebugLoggerCategoryFromXML(String fileName, String fileContent) {
		// Null content is skipped, so it never reaches the parser.
		if (fileContent == null || !fileContent.contains("<mule")) return;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Keep external entities out of the parsed resources
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		DocumentBuilder dBuilder = null;
		Document doc = null;
		try {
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
		if (doc == null) return;

		Node root = doc.getDocumentElement();
		// The root's name is passed here, but every child of the root replaces it, so it never
		// appears in an issue.
		evaluateRecursively(root, fileName, root.getNodeName());
	}

	/**
	 * This method is used to find DEBUG logger components, at any depth, with a missing or badly formed category
	 *
	 * @param node     Node - Node element
	 * @param fileName name of the file
	 * @param location name of the top-level flow the node lies in
	 */
	public void evaluateRecursively(Node node, String fileName, String location) {

		NodeList nodeList = node.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node currentNode = nodeList.item(i);
			if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) currentNode;
			// children of the root start a new location: their name, or their element name
			String childLocation = location;
			if (node.getParentNode() != null && node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
				// getAttribute returns "" for a missing attribute. So <flow name="orders"> gives
				// "orders", and an unnamed <configuration> gives "configuration". Deeper nodes
				// inherit this value.
				childLocation = element.getAttribute("name").isEmpty() ? element.getNodeName() : element.getAttribute("name");
			}
			// Both tests are exact and case-sensitive: level "debug" or a prefixed "core:logger"
			// is not checked.
			if (element.getNodeName().equals("logger") && element.getAttribute("level").equals("DEBUG")) {
				// A category that is present but empty is not caught here. It fails the pattern
				// and is reported as not in package format.
				if (!element.hasAttribute("category")) {
					issueList.add(ruleInitializer.createIssue(fileName, childLocation, "TBD",
							"DEBUG logger without category : " + element.getAttribute("doc:name"),
							"Set the category in package format, e.g. com.company.app.module", "MINOR", "OPEN"));
				} else if (!CATEGORY_PATTERN.matcher(element.getAttribute("category")).matches()) {
					issueList.add(ruleInitializer.createIssue(fileName, childLocation, "TBD",
							"DEBUG logger category not in package format : " + element.getAttribute("category"),
							"Set the category in package format, e.g. com.company.app.module", "MINOR", "OPEN"));
				}
			}
			// Recursion goes into every element, loggers included, so nesting depth is bounded
			// only by the call stack.
			evaluateRecursively(currentNode, fileName, childLocation);
		}
	}
}
