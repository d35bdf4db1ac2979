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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reports an element inside an async scope of a Mule XML file whose attribute value or own
 * text uses now(), since the time stamp is then taken later than the caller expects.
 */
public class TimeStampInsideAsyncCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(TimeStampInsideAsyncCheck.class);

	public TimeStampInsideAsyncCheck() {
		logger.info("Init - TimeStampInsideAsyncCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();
	private List<Issue> issueList = new ArrayList<>();

	/**
	 * Paths must contain the platform separator to match, so a key with no separator before "src"
	 * is skipped.
	 */
	private static final String MULE_FOLDER = File.separator + "src" + File.separator + "main" + File.separator
			+ "mule" + File.separator;

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entryMap : resources.entrySet()) {
			String filePath = entryMap.getKey();
			String fileContent = entryMap.getValue();
			if (filePath.endsWith(".xml") && filePath.contains(MULE_FOLDER)) {
				findTimeStampInAsync(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @TimeStampInsideAsyncCheck");
		return issueList;
	}

	//******	Find now() inside async scopes, in every top-level element 	******//
	private void findTimeStampInAsync(String filePath, String fileContent) {

		// Null content is skipped, so it never reaches the parser.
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
				// The flag starts false and is only switched on by an async found below a
				// top-level element. A top-level element named async does not set it for its own
				// children.
				evaluateRecursively(tempRoot, filePath, location, false);
			}
		}
	}

	/**
	 * Walks the children of a node and reports each element inside an async scope whose attribute
	 * values or direct text/CDATA children contain now().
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
			// An async element is checked with its parent's flag. So now() in an attribute of the
			// async itself is only reported when it sits inside another async.
			if (inAsync && usesNow(child)) {
				issueList.add(ruleInitializer.createIssue(filePath, location, "TBD",
						"now() used inside Async in " + child.getNodeName(),
						"Take the time stamp before the async scope and pass it in a variable", "MINOR", "OPEN"));
			}
			// Once set, the flag stays on for every descendant. Flows called from inside async are
			// not followed.
			evaluateRecursively(child, filePath, location, inAsync || child.getNodeName().equals("async"));
		}
	}

	// true when an attribute value or a direct text/CDATA child of the element contains now()
	private boolean usesNow(Node element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			// Plain substring test: "#[now()]" matches, "#[now( )]" does not.
			if (attributes.item(i).getNodeValue().contains("now()")) {
				return true;
			}
		}
		// Only direct text and CDATA children are read. Deeper text is checked when the recursion
		// reaches its own element, so each text is reported on its nearest element.
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
					&& child.getNodeValue().contains("now()")) {
				return true;
			}
		}
		return false;
	}
}
