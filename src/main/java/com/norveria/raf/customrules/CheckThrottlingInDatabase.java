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

/**
 * Reports every db:select, at any depth, that has neither a maxRows nor a fetchSize attribute, so
 * the number of rows read from the database is not throttled.
 */
public class CheckThrottlingInDatabase extends Rule {

	public Logger logger = LoggerFactory.getLogger(CheckThrottlingInDatabase.class);
	/**
	 * Issues pile up here across every file and every call to process on this instance.
	 */
	private List<Issue> issueList = new ArrayList<>();

	// initialize the rule
	RuleInitializer ruleInitializer = new RuleInitializer();

	public CheckThrottlingInDatabase() {
		logger.info("Init - CheckThrottlingInDatabase");
	}

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			// check only Mule XML under src/main/mule
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main"
					+ File.separator + "mule" + File.separator) && fileContent.contains("<mule")) {
				findDatabaseSelectsInXML(filePath, fileContent);
			}
		}

		// remove duplicate issues
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @CheckThrottlingInDatabase");
		return issueList;
	}

	private void findDatabaseSelectsInXML(String filePath, String fileContent) {

		// Repeats the caller's content test, so the method also skips non-Mule content when called
		// on its own.
		if (!fileContent.contains("<mule")) {
			return;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

		try {
			// Keep external entities and DTDs from being loaded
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
			logger.error("Error while Parsing given XML ");
			e.printStackTrace();
		}

		// A file that does not parse yields no issues
		if (doc == null) {
			return;
		}

		// The root element itself is not checked; each element under it starts its own walk.
		NodeList flowRootNodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			if (!flowRootNodes.item(i).getNodeName().equals("#text")) {
				Node flowRootNode = flowRootNodes.item(i);
				if (flowRootNode.getNodeType() == Node.ELEMENT_NODE) {
					// The top-level element (flow, sub-flow, batch job...) names the location
					checkDatabaseSelect(flowRootNode, getName(flowRootNode), filePath);
				}
			}
		}
	}

	/**
	 * Checks the element itself, then walks its element children recursively.
	 */
	private void checkDatabaseSelect(Node node, String flowName, String filePath) {

		if (node.getNodeName().equals("db:select")) {
			// Either attribute is enough, whatever its value, so maxRows="0" or an empty fetchSize
			// passes.
			if (node.getAttributes().getNamedItem("maxRows") == null
					&& node.getAttributes().getNamedItem("fetchSize") == null) {
				Node docName = node.getAttributes().getNamedItem("doc:name");
				// Without a doc:name the select is reported as "db:select".
				String selectName = docName == null ? "db:select" : docName.getNodeValue();
				issueList.add(ruleInitializer.createIssue(filePath, flowName, "TBD",
						"Database Select [ " + selectName + " ] in " + flowName + " has neither maxRows nor fetchSize",
						"Throttle the Database Select with maxRows or fetchSize", "MAJOR", "OPEN"));
			}
		}

		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (!childNodes.item(i).getNodeName().equals("#text")) {
				Node childNode = childNodes.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					checkDatabaseSelect(childNode, flowName, filePath);
				}
			}
		}
	}

	/**
	 * Returns the name attribute of the node, or its element name when it has none.
	 */
	private String getName(Node node) {
		// A top-level element without a name, e.g. an unnamed sub-flow, is reported under its
		// element name.
		if (node.getAttributes() != null && node.getAttributes().getNamedItem("name") != null) {
			return node.getAttributes().getNamedItem("name").getNodeValue();
		}
		return node.getNodeName();
	}
}
