/*
 * Checks that each http:listener points at an http:listener-config declared somewhere in the
 * project. process makes two passes over the Mule XML files under src/main/mule. The first parses
 * each file once, keeps the Document by path and gathers every listener-config name into
 * listenerConfigNames. The second walks each top-level element of the stored documents with
 * checkListenerConfigRef, which compares config-ref values against that set. Both the set and
 * issueList are fields, so they keep what earlier calls on the same object added.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Reports every http:listener whose config-ref is missing or names no http:listener-config
 * declared in any Mule XML file of the project.
 */
public class HTTPListenerConfigCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(HTTPListenerConfigCheck.class);
	private List<Issue> issueList = new ArrayList<>();
	/**
	 * Filled by collectListenerConfigNames and read by checkListenerConfigRef; the lookups are
	 * complete only once the first pass has run over every file.
	 */
	private Set<String> listenerConfigNames = new HashSet<>();
	RuleInitializer ruleInitializer = new RuleInitializer();

	public HTTPListenerConfigCheck() {
		logger.info("Init - HTTPListenerConfigCheck");
	}

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// First pass: collect the names of all http:listener-config elements
		Map<String, Document> documents = new HashMap<String, Document>();
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			if (isMuleXML(filePath, fileContent)) {
				// A file that fails to parse is left out of documents, so neither its configs nor
				// its listeners are checked.
				Document doc = parseXML(fileContent);
				if (doc != null) {
					documents.put(filePath, doc);
					collectListenerConfigNames(doc.getDocumentElement());
				}
			}
		}

		// Second pass runs after all names are known, so a config declared in another file counts
		for (Map.Entry<String, Document> entry : documents.entrySet()) {
			String filePath = entry.getKey();
			logger.debug("Found Mule Source File : " + filePath);
			// Each top-level element, such as a flow, is walked separately so its name can label
			// every listener inside it.
			NodeList flowRootNodes = entry.getValue().getDocumentElement().getChildNodes();
			for (int i = 0; i < flowRootNodes.getLength(); i++) {
				if (!flowRootNodes.item(i).getNodeName().equals("#text")) {
					Node flowRootNode = flowRootNodes.item(i);
					if (flowRootNode.getNodeType() == Node.ELEMENT_NODE) {
						checkListenerConfigRef(flowRootNode, getName(flowRootNode), filePath);
					}
				}
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @HTTPListenerConfigCheck");
		return issueList;
	}

	/**
	 * All three tests must pass: an .xml path, a path under src/main/mule built with the platform
	 * separator, and content containing "<mule".
	 */
	private boolean isMuleXML(String filePath, String fileContent) {
		return filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main"
				+ File.separator + "mule" + File.separator) && fileContent.contains("<mule");
	}

	/**
	 * Parses the content; returns null when it does not parse.
	 */
	private Document parseXML(String fileContent) {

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
			// Failures are logged and leave doc null, which is what the caller tests for.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			logger.error("Error while Parsing given XML ");
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Adds the name of every http:listener-config at or below the node.
	 */
	private void collectListenerConfigNames(Node node) {

		// Configs are collected at any depth, not only at the top level; one without a name
		// attribute adds nothing.
		if (node.getNodeName().equals("http:listener-config")) {
			Node name = node.getAttributes().getNamedItem("name");
			if (name != null) {
				// Being a Set, it keeps a name declared in two files only once.
				listenerConfigNames.add(name.getNodeValue());
			}
		}

		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (!childNodes.item(i).getNodeName().equals("#text")) {
				Node childNode = childNodes.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					collectListenerConfigNames(childNode);
				}
			}
		}
	}

	/**
	 * Checks the element itself, then walks its element children recursively. flowName is the
	 * name of the top-level element the node sits in.
	 */
	private void checkListenerConfigRef(Node node, String flowName, String filePath) {

		if (node.getNodeName().equals("http:listener")) {
			Node configRef = node.getAttributes().getNamedItem("config-ref");
			Node path = node.getAttributes().getNamedItem("path");
			// A listener without a path shows an empty pair of brackets in the message.
			String pathValue = path == null ? "" : path.getNodeValue();
			// A missing config-ref and an unknown one are separate cases, so at most one issue is
			// added per listener.
			if (configRef == null) {
				issueList.add(ruleInitializer.createIssue(filePath, flowName, "TBD",
						"HTTP Listener [ " + pathValue + " ] in " + flowName + " has no config-ref",
						"Refer the HTTP Listener to a global http:listener-config", "MAJOR", "OPEN"));
			} else if (!listenerConfigNames.contains(configRef.getNodeValue())) {
				// The lookup is literal: config-ref="HTTP_Listener_config" passes when a
				// listener-config has exactly that name, while a placeholder such as
				// ${listener.cfg} is reported unless some config carries that exact text as its
				// name.
				issueList.add(ruleInitializer.createIssue(filePath, flowName, "TBD",
						"HTTP Listener [ " + pathValue + " ] in " + flowName + " refers to config [ " + configRef.getNodeValue()
								+ " ] which is not a declared http:listener-config",
						"Refer the HTTP Listener to a declared http:listener-config", "MAJOR", "OPEN"));
			}
		}

		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (!childNodes.item(i).getNodeName().equals("#text")) {
				Node childNode = childNodes.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					// flowName is passed down unchanged, so a listener nested in a scope is still
					// labelled with its top-level element.
					checkListenerConfigRef(childNode, flowName, filePath);
				}
			}
		}
	}

	/**
	 * Returns the name attribute of the node, or its element name when it has none.
	 */
	private String getName(Node node) {
		// The null guard covers non-element nodes, whose getAttributes returns null.
		if (node.getAttributes() != null && node.getAttributes().getNamedItem("name") != null) {
			return node.getAttributes().getNamedItem("name").getNodeValue();
		}
		return node.getNodeName();
	}
}
