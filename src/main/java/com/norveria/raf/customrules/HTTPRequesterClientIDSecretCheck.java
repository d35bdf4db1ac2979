/*
 * Flags http:request elements in Mule XML files under src/main/mule whose text content lacks
 * client_id or client_secret. process filters the resources, and findHTTPRequestsInXML parses each
 * file and starts recursiveCheckHTTPRequest at every top-level element. The recursion checks each
 * element and then its element children, adding to the shared issueList field. Issues are
 * de-duplicated before return.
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
 * Flags any http:request, at any nesting depth, whose text content (its headers, CDATA included)
 * does not mention both client_id and client_secret.
 */
public class HTTPRequesterClientIDSecretCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(HTTPRequesterClientIDSecretCheck.class);

	/**
	 * Not reset between calls; issues from an earlier process run remain in the returned list.
	 */
	private List<Issue> issueList = new ArrayList<>();

	// Constructor Object
	public HTTPRequesterClientIDSecretCheck() {
		logger.info("Init - HTTPRequesterClientIDSecretCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// Limited to Mule XML under src/main/mule
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main"
					+ File.separator + "mule" + File.separator) && fileContent.contains("<mule")) {
				findHTTPRequestsInXML(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @HTTPRequesterClientIDSecretCheck");
		return issueList;
	}

	private void findHTTPRequestsInXML(String filePath, String fileContent) {
		if (!fileContent.contains("<mule")) {
			return;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

		try {
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		try {
			// A file that does not parse leaves doc null; the error is only printed and the file
			// raises no issue.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}

		if (doc == null) {
			return;
		}

		Node xmlRootNode = doc.getDocumentElement();
		NodeList flowRootNodes = xmlRootNode.getChildNodes();
		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			// Whitespace between elements comes back as #text nodes and is skipped before the
			// element test.
			if (flowRootNodes.item(i).getNodeName().equals("#text")) {
				continue;
			}
			Node flowRootNode = flowRootNodes.item(i);
			if (flowRootNode.getNodeType() == Node.ELEMENT_NODE) {
				// The top-level element (flow, sub-flow, batch job...) names the location
				recursiveCheckHTTPRequest(flowRootNode, getName(flowRootNode), filePath);
			}
		}
	}

	/**
	 * Checks one element, then recurses into its element children.
	 */
	private void recursiveCheckHTTPRequest(Node flowComponent, String flowName, String filePath) {

		if (flowComponent.getNodeName().equals("http:request")) {
			// getTextContent joins the text and CDATA of all descendants but leaves out
			// attributes, so a client_id given only as an attribute value does not count.
			String requestContent = flowComponent.getTextContent();
			// Both words must appear: a request whose headers name client_id but not client_secret
			// is flagged, and so is one with no child text, whose text content is empty.
			if (requestContent == null || !(requestContent.contains("client_id") && requestContent.contains("client_secret"))) {
				Node docName = flowComponent.getAttributes().getNamedItem("doc:name");
				Node path = flowComponent.getAttributes().getNamedItem("path");
				// Example: doc:name="Get orders" with path="/orders" gives "Get orders (path:
				// /orders)"; with neither attribute it is just "http:request".
				String requestName = (docName == null ? "http:request" : docName.getNodeValue())
						+ (path == null ? "" : " (path: " + path.getNodeValue() + ")");
				issueList.add(ruleInitializer.createIssue(filePath, flowName, "TBD",
						"HTTP Request [ " + requestName + " ] in " + flowName + " does not send both client_id and client_secret",
						"Pass client_id and client_secret as headers of the HTTP Request", "MINOR", "OPEN"));
			}
		}

		// Children are scanned even under an http:request, so the walk covers the whole subtree.
		NodeList childNodes = flowComponent.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (!childNodes.item(i).getNodeName().equals("#text")) {
				Node currentNode = childNodes.item(i);
				// Only elements are recursed into; comments and CDATA are skipped
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					recursiveCheckHTTPRequest(currentNode, flowName, filePath);
				}
			}
		}
	}

	/**
	 * Returns the name attribute of the node, or its element name when it has none.
	 */
	private String getName(Node node) {
		// Guarded because getAttributes is null for non-element nodes.
		if (node.getAttributes() != null && node.getAttributes().getNamedItem("name") != null) {
			return node.getAttributes().getNamedItem("name").getNodeValue();
		}
		return node.getNodeName();
	}
}
