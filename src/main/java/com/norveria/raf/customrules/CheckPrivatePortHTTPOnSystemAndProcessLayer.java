package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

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
 * In a system or process layer API (artifactId of the root pom.xml contains -sapi, -papi, system
 * or process), reports every http:listener-connection, at any depth, whose port attribute does
 * not contain "private". A connection without a port attribute is reported too. Without a root
 * pom.xml nothing is reported.
 */
public class CheckPrivatePortHTTPOnSystemAndProcessLayer extends Rule {

	public Logger logger = LoggerFactory.getLogger(CheckPrivatePortHTTPOnSystemAndProcessLayer.class);
	private List<Issue> issueList = new ArrayList<>();
	RuleInitializer ruleInitializer = new RuleInitializer();

	public CheckPrivatePortHTTPOnSystemAndProcessLayer() {
		logger.info("Init - CheckPrivatePortHTTPOnSystemAndProcessLayer");
	}

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// A null artifactId skips the whole check and the rule returns no issues.
		String artifactId = Utilities.getProjectArtifactId(resources);
		if (artifactId != null) {
			// Lower-casing lets "Orders-SAPI" match "-sapi"; the tests are substrings, so
			// "order-processing-api" also counts as a process layer.
			artifactId = artifactId.toLowerCase();
			if (artifactId.contains("-sapi") || artifactId.contains("-papi") || artifactId.contains("system")
					|| artifactId.contains("process")) {
				for (Map.Entry<String, String> entry : resources.entrySet()) {
					String filePath = entry.getKey();
					String fileContent = entry.getValue();

					// Only Mule XML under src/main/mule is checked
					if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main"
							+ File.separator + "mule" + File.separator) && fileContent.contains("<mule")) {
						logger.debug("Found System / Process layer Mule Source File : " + filePath);
						// Content that does not parse yields no issues.
						Document doc = parseXML(fileContent);
						if (doc != null) {
							checkListenerConnection(doc.getDocumentElement(), filePath);
						}
					}
				}
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @CheckPrivatePortHTTPOnSystemAndProcessLayer");
		return issueList;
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
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			logger.error("Error while Parsing given XML ");
			e.printStackTrace();
		}
		// Null when parsing failed; the caller skips such files.
		return doc;
	}

	/**
	 * Checks the element itself, then walks its element children recursively.
	 */
	private void checkListenerConnection(Node node, String filePath) {

		// The node itself is tested before its children, so the root element passed in is checked
		// too.
		if (node.getNodeName().equals("http:listener-connection")) {
			Node port = node.getAttributes().getNamedItem("port");
			// A case-sensitive substring test: "${http.private.port}" passes, while "${http.port}"
			// or a literal 8081 is reported.
			if (port == null || !port.getNodeValue().contains("private")) {
				// The enclosing http:listener-config names the location
				String configName = getName(node.getParentNode());
				String portValue = port == null ? "not set" : port.getNodeValue();
				issueList.add(ruleInitializer.createIssue(filePath, configName, "TBD",
						"HTTP Listener connection of [ " + configName + " ] in a System / Process layer API does not use a private port, port : " + portValue,
						"Use the private port property (e.g. ${http.private.port}) for System and Process layer APIs", "MAJOR", "OPEN"));
			}
		}

		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			// Text nodes are skipped here; the element test below also skips comments and CDATA.
			if (!childNodes.item(i).getNodeName().equals("#text")) {
				Node childNode = childNodes.item(i);
				// Only elements are walked; comments and CDATA are skipped
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					checkListenerConnection(childNode, filePath);
				}
			}
		}
	}

	/**
	 * Returns the name attribute of the node, or its element name when it has none.
	 */
	private String getName(Node node) {
		if (node != null && node.getAttributes() != null && node.getAttributes().getNamedItem("name") != null) {
			return node.getAttributes().getNamedItem("name").getNodeValue();
		}
		// Falls back to the literal "http:listener-connection" only when there is no parent node.
		return node == null ? "http:listener-connection" : node.getNodeName();
	}
}
