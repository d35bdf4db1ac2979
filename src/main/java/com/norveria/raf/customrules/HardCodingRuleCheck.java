/*
 * Finds connection-style attributes in Mule XML files under src/main/mule whose values are written
 * out literally. process filters the resources, findHardCodedAttributes parses each file, and
 * evaluateRecursively checks the attributes of the root and of every element below it, adding to
 * the shared issueList field. Issues are de-duplicated before they are returned.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reports host, port, url, username and password attributes of Mule XML files whose value is
 * hard coded, i.e. set and using no property placeholder (${ }, p( )) or expression (#[ ]).
 */
public class HardCodingRuleCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(HardCodingRuleCheck.class);

	private List<Issue> issueList = new ArrayList<>();

	public HardCodingRuleCheck() {

		logger.info("Init - HardCodingRuleCheck");
	}
	RuleInitializer ruleInitializer = new RuleInitializer();

	private static final String MULE_FOLDER = File.separator + "src" + File.separator + "main" + File.separator
			+ "mule" + File.separator;

	// attributes that should come from properties
	private static final List<String> CHECKED_ATTRIBUTES = Arrays.asList("host", "port", "url", "username", "password");

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// Process each Mule XML file
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			// Content is not checked here; findHardCodedAttributes skips null content and files
			// without "<mule".
			if (filePath.endsWith(".xml") && filePath.contains(MULE_FOLDER)) {

				findHardCodedAttributes(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @HardCodingRuleCheck");
		return issueList;
	}

	private void findHardCodedAttributes(String fileName, String fileContent) {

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
			// Parse errors are only printed; doc stays null and the check below skips the file.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}
		// a file that could not be parsed is skipped
		if (doc == null) {
			return;
		}

		// The walk starts at the root, so attributes on the mule element itself are checked too.
		evaluateRecursively(doc.getDocumentElement(), fileName);
	}

	public void evaluateRecursively(Node n, String fileName) {

		// n is always an element, since only the root and element children are passed in, so
		// getAttributes does not return null here.
		NamedNodeMap attributes = n.getAttributes();

		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			// The full attribute name is compared, so a namespace-prefixed attribute never matches
			// the unprefixed names in the list.
			String attrName = attr.getNodeName();
			String attrValue = attr.getNodeValue();
			// Examples: host="localhost" and port="8081" are reported; host="${http.host}",
			// url="#[vars.url]" and port="" are not. The tests are substring tests anywhere in the
			// value, so any value containing "p(" counts as a placeholder.
			if (CHECKED_ATTRIBUTES.contains(attrName) && !attrValue.isEmpty() && !attrValue.contains("${")
					&& !attrValue.contains("p(") && !attrValue.contains("#[")) {
				// a hard coded password is not repeated in the report
				String shownValue = attrName.equals("password") ? "****" : attrValue;
				// The issue is located at the owning element's tag, and its message holds the
				// attribute name and its value, masked for password.
				issueList.add(ruleInitializer.createIssue(fileName, n.getNodeName(), "TBD", "Hard coded value \t" + "["
						+ attrName + "]=" + shownValue, "Read the value from a properties file, e.g. ${" + attrName + "}",
						"MAJOR", "OPEN"));
			}
		}

		NodeList list = n.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node childNode = list.item(i);

			// Only element children are visited
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				// Every element child is visited, so attributes at any depth are checked.
				evaluateRecursively(childNode, fileName);
			}
		}
	}

}
