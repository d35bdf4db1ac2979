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
 * Reports a batch:job placed at any depth inside an async scope of a Mule XML file.
 */
public class BatchInAsyncCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(BatchInAsyncCheck.class);

	public BatchInAsyncCheck() {
		logger.info("Init - BatchInAsyncCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();
	/**
	 * Issues pile up here across every file and every call to process on this instance.
	 */
	private List<Issue> issueList = new ArrayList<>();

	/**
	 * Paths must use the platform separator for this folder test to match.
	 */
	private static final String MULE_FOLDER = File.separator + "src" + File.separator + "main" + File.separator
			+ "mule" + File.separator;

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entryMap : resources.entrySet()) {
			String filePath = entryMap.getKey();
			String fileContent = entryMap.getValue();
			if (filePath.endsWith(".xml") && filePath.contains(MULE_FOLDER)) {
				findBatchInAsync(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @BatchInAsyncCheck");
		return issueList;
	}

	//******	Find batch jobs inside async scopes, in every top-level element 	******//
	private void findBatchInAsync(String filePath, String fileContent) {

		// Null content and files without "<mule" are skipped before parsing.
		if (fileContent == null || !fileContent.contains("<mule")) {
			return;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// keep external entities and DTDs out of the parsed document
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
		if (doc == null) {
			return;
		}

		Node root = doc.getDocumentElement();
		NodeList rootChild = root.getChildNodes();
		for (int i = 0; i < rootChild.getLength(); i++) {
			Node tempRoot = rootChild.item(i);
			if (tempRoot.getNodeType() == Node.ELEMENT_NODE) {
				// the flow name is the location; elements without a name use their element name
				String location = ((Element) tempRoot).getAttribute("name");
				if (location.isEmpty()) {
					location = tempRoot.getNodeName();
				}
				// Each top-level element starts outside async, so a batch:job that is itself a
				// top-level element is never reported.
				evaluateRecursively(tempRoot, filePath, location, false);
			}
		}
	}

	/**
	 * Walks the children of a node and reports each batch:job met while inside an async scope.
	 *
	 * @param node     Node - element whose children are checked
	 * @param filePath path of the file
	 * @param location name of the top-level flow
	 * @param inAsync  true when node is an async scope or lies inside one
	 */
	private void evaluateRecursively(Node node, String filePath, String location, boolean inAsync) {

		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node child = nodeList.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// A batch:job is reported only when some ancestor below the top level is an async
			// element.
			if (inAsync && child.getNodeName().equals("batch:job")) {
				issueList.add(ruleInitializer.createIssue(filePath, location, "TBD",
						"Batch job inside Async : " + ((Element) child).getAttribute("jobName"),
						"Move the batch job out of the async scope", "MINOR", "OPEN"));
			}
			// Once set, inAsync stays true for the whole subtree, so a job under async inside a
			// try or foreach is still reported, and nested jobs are each reported.
			evaluateRecursively(child, filePath, location, inAsync || child.getNodeName().equals("async"));
		}
	}
}
