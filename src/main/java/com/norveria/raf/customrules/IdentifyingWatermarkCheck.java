/*
 * Scans Mule XML files under src/main/mule for db, file, ftp and sftp listeners that sit directly
 * in a top-level flow and have no attribute whose name starts with "watermark". process filters
 * the resource map by path and hands each matching file to findWatermark. findWatermark parses the
 * file with DOM and appends one issue to the shared issueList for each such listener. process then
 * collapses equal issues and returns the list. Only direct children of top-level flow elements are
 * inspected, so sub-flows and deeper elements are never looked at.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class reports db, file, ftp and sftp listeners directly under a flow that have no
 * watermark attribute, so already processed records or files can be picked up again
 */

public class IdentifyingWatermarkCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(IdentifyingWatermarkCheck.class);
	/**
	 * Collects the issues from every file visited in a call; process replaces it with a
	 * deduplicated copy before returning it.
	 */
	private List<Issue> issueList = new ArrayList<>();

	/**
	 * @constructor to initialize object
	 */

	public IdentifyingWatermarkCheck() {
		logger.info("Init - IdentifyingWatermarkCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	/**
	 * @param resources   HashMap<String, String>
	 * @return the issues found
	 */

	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		// Each entry maps a file path to that file's full text content.
		for (Map.Entry<String, String> entryMap : resources.entrySet()) {
			String filePath = entryMap.getKey();
			String fileContent = entryMap.getValue();
			// Only XML files under src/main/mule are checked
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				findWatermark(filePath, fileContent);
			}
		}
		// remove duplicate issues
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues From @IdentifyingWatermarkCheck");
		return issueList;
	}

	private void findWatermark(String filePath, String fileContent) {

		// Content without "<mule" is never parsed, so other XML under the Mule folder yields no
		// issues.
		if (!fileContent.contains("<mule")) return;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Keep external entities out of the parsed resources
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// A feature that cannot be set is only printed, and parsing still goes ahead.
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
			// The content is parsed from the in-memory string, and malformed XML leaves doc null.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}
		// a file that could not be parsed is skipped
		if (doc == null) return;
		Node root = doc.getDocumentElement();
		// Only the root's direct children are walked, which limits the check to top-level
		// elements.
		NodeList rootChild = root.getChildNodes();
		for (int i = 0; i < rootChild.getLength(); i++) {
			// Whitespace text nodes are skipped by their "#text" name.
			if (!rootChild.item(i).getNodeName().equals("#text")) {
				Node tempRoot = rootChild.item(i);
				// Only "flow" elements are checked; "sub-flow" and every other top-level element
				// are passed over.
				if (tempRoot.getNodeName().equals("flow")) {
					Node nameAttribute = tempRoot.getAttributes().getNamedItem("name");
					// A flow without a name attribute is still checked and is reported with an
					// empty name, as in "in flow ''".
					String flowName = nameAttribute != null ? nameAttribute.getNodeValue() : "";
					NodeList tempChild = tempRoot.getChildNodes();
					for (int j = 0; j < tempChild.getLength(); j++) {
						if (!tempChild.item(j).getNodeName().equals("#text")) {
							Node flowChild = tempChild.item(j);
							// The four listeners are matched by exact element name, prefix
							// included, so the same listener under another namespace prefix is not
							// matched.
							if (flowChild.getNodeName().equals("db:listener") || flowChild.getNodeName().equals("file:listener")
									|| flowChild.getNodeName().equals("ftp:listener") || flowChild.getNodeName().equals("sftp:listener")) {
								// Reset for each listener, so a watermark on one listener never
								// covers another.
								boolean watermark = false;
								NamedNodeMap attributes = flowChild.getAttributes();
								// The loop does not stop at the first hit; a listener with two
								// watermark attributes only logs twice and is still not reported.
								for (int k = 0; k < attributes.getLength(); k++) {
									// any attribute starting with "watermark" counts, e.g. watermarkColumn or watermarkMode
									if (attributes.item(k).getNodeName().startsWith("watermark")) {
										logger.debug("Found watermark inside : " + flowChild.getNodeName());
										watermark = true;
									}
								}
								// For example, a db:listener with no watermark attribute inside
								// flow "poll" yields one issue with the message "Watermark is not
								// set on db:listener in flow 'poll'".
								if (!watermark) {
									issueList.add(ruleInitializer.createIssue(filePath, flowName, "TBD",
											"Watermark is not set on " + flowChild.getNodeName() + " in flow '" + flowName + "'",
											"Set a watermark on the " + flowChild.getNodeName() + " - connector in Flow : " + flowName,
											"MINOR", "OPEN"));
								}
							}
						}
					}
				}
			}
		}
	}
}
