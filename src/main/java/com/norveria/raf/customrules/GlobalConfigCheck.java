/*
 * Finds global configuration elements declared outside the project's single global XML file.
 * process reads that file name from application.properties on the classpath into a field, then
 * passes every other XML file under src/main/mule to findConfigsOutsideGlobalXML. That method
 * parses the file and adds an issue for each top-level element whose tag contains "config". All
 * issues go into the shared issueList field and are de-duplicated at the end.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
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
 * Reports each top-level element whose name contains "config" in a Mule XML file other than the
 * global configuration file named by global.config.file.name in application.properties.
 */
public class GlobalConfigCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(GlobalConfigCheck.class);

	/**
	 * Not cleared between calls, so issues from an earlier process run are returned again.
	 */
	private List<Issue> issueList = new ArrayList<>();
	/**
	 * Set on each process call from global.config.file.name; compared with the bare file name and
	 * shown in the issue messages.
	 */
	private String globalXMLFileName;

	public GlobalConfigCheck() {
		logger.info("Init - GlobalConfigCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		try {
			// getResourceAsStream returns null when the file is not on the classpath;
			// Properties.load then throws, the catch below prints it, and the field keeps its
			// previous value, which is null on a first call.
			InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties");
			try {
				Properties properties = new Properties();
				properties.load(input);
				globalXMLFileName = properties.getProperty("global.config.file.name");
			} finally {
				if (input != null)
					input.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Without the setting every file would count as not global, so nothing is checked.
		if (globalXMLFileName == null) {
			logger.error("global.config.file.name not found in application.properties");
			return issueList;
		}

		String muleFolder = File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator;

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// The file name is compared whole, so "my-global-config.xml" is not taken as the
			// global file.
			if (filePath.endsWith(".xml") && filePath.contains(muleFolder)
					&& !new File(filePath).getName().equals(globalXMLFileName)) {
				findConfigsOutsideGlobalXML(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @GlobalConfigCheck");
		return issueList;
	}

	private void findConfigsOutsideGlobalXML(String filePath, String fileContent) {

		// Content without "<mule" is left unparsed, so a non-Mule XML file under the folder raises
		// nothing.
		if (!fileContent.contains("<mule")) {
			return;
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
			// On a parse error the error is logged, doc stays null and the file adds no issues.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			logger.error("Error while Parsing given XML ");
			e.printStackTrace();
		}
		if (doc == null) {
			return;
		}

		// Only direct children of the root are global elements.
		NodeList flowRootNodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			Node flowRootNode = flowRootNodes.item(i);
			// Matching is a substring test on the qualified tag, so http:listener-config,
			// db:config and a tag such as configuration are all reported, while flow and sub-flow
			// are not.
			if (!flowRootNode.getNodeName().equals("#text") && flowRootNode.getNodeType() == Node.ELEMENT_NODE
					&& flowRootNode.getNodeName().contains("config")) {
				// The name attribute, when there is one, keeps issues for elements of the same kind
				// apart.
				Node nameNode = flowRootNode.getAttributes().getNamedItem("name");
				// Example: <http:listener-config name="api-cfg"> gives configName "api-cfg"; an
				// element without a name attribute falls back to its tag.
				String configName = nameNode != null ? nameNode.getNodeValue() : flowRootNode.getNodeName();
				// The tag becomes the location, and the configured global file name goes into both
				// the message and the remedy.
				issueList.add(ruleInitializer.createIssue(filePath, flowRootNode.getNodeName(), "TBD",
						"Global configuration [ " + configName + " ] found outside " + globalXMLFileName,
						"Move global configurations to " + globalXMLFileName, "MINOR", "OPEN"));
			}
		}
	}
}
