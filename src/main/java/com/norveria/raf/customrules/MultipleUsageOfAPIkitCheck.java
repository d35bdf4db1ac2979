/*
 * Counts apikit:router elements in all Mule XML files under src/main/mule and, when the project
 * total is above one, reports each file that holds any router. process makes a first pass in which
 * countRoutersInXML parses each file and passes its root to the recursive countRouters. The
 * per-file counts and the running total are kept in locals. A second pass raises one issue per
 * file from those counts, so one router in the whole project yields nothing, while two in a single
 * file flag that file.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reports every Mule XML file that holds an apikit:router when the project holds more than one
 * apikit:router in all.
 */
public class MultipleUsageOfAPIkitCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(MultipleUsageOfAPIkitCheck.class);

	private List<Issue> issueList = new ArrayList<>();

	public MultipleUsageOfAPIkitCheck() {
		logger.info("Init - MultipleUsageOfAPIkitCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		String muleFolder = File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator;

		// Router count per file, kept for files that hold at least one.
		Map<String, Integer> routersPerFile = new HashMap<>();
		int total = 0;

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			if (filePath.endsWith(".xml") && filePath.contains(muleFolder)) {
				// Files with no routers are left out of the map, so they can never be reported.
				int count = countRoutersInXML(fileContent);
				if (count > 0) {
					routersPerFile.put(filePath, count);
					total += count;
				}
			}
		}

		// For example, a.xml with 1 router and b.xml with 2 give a total of 3 and two issues: "1
		// in this file, 3 in the project" and "2 in this file, 3 in the project".
		if (total > 1) {
			for (Map.Entry<String, Integer> entry : routersPerFile.entrySet()) {
				issueList.add(ruleInitializer.createIssue(entry.getKey(), "apikit:router", "TBD",
						"Multiple usage of APIkit router: " + entry.getValue() + " in this file, " + total + " in the project",
						"Use a single APIkit router in the project", "MINOR", "OPEN"));
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @MultipleUsageOfAPIkitCheck");
		return issueList;
	}

	private int countRoutersInXML(String fileContent) {

		// Content without "<mule" counts as zero routers and is never parsed.
		if (!fileContent.contains("<mule")) {
			return 0;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;
		try {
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
		// An unparsable file counts as zero, so it neither adds to the total nor gets an issue.
		if (doc == null) {
			return 0;
		}
		// Counting starts with the root element's children, so the root itself is never compared
		// with "apikit:router".
		return countRouters(doc.getDocumentElement());
	}

	/**
	 * Counts apikit:router elements at any depth below the given node.
	 */
	private int countRouters(Node node) {
		int count = 0;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only element nodes are counted or descended into; text, comments and other node
			// types are passed over.
			if (!child.getNodeName().equals("#text") && child.getNodeType() == Node.ELEMENT_NODE) {
				if (child.getNodeName().equals("apikit:router")) {
					count++;
				}
				// Recursion also descends into a router's own children, so a router nested inside
				// another one is counted as well.
				count += countRouters(child);
			}
		}
		return count;
	}
}
