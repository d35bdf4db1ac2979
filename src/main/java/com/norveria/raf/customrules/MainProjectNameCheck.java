package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reports a project whose src/main/mule holds no file named after the artifactId of the root
 * pom.xml. Nothing is reported when the root pom.xml is not among the resources.
 */
public class MainProjectNameCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(MainProjectNameCheck.class);

	private List<Issue> issueList = new ArrayList<>();

	public MainProjectNameCheck() {
		logger.info("Init - MainProjectNameCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		String muleFolder = File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator;

		// The project folder is the part of a Mule XML path before the last "/src/".
		Set<String> pomPaths = new LinkedHashSet<>();
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			if (filePath.endsWith(".xml") && filePath.contains(muleFolder) && fileContent.contains("<mule")) {
				String projectFolder = StringUtils.substringBeforeLast(filePath, File.separator + "src" + File.separator);
				pomPaths.add(projectFolder + File.separator + "pom.xml");
			}
		}

		for (String pomPath : pomPaths) {
			String pomContent = resources.get(pomPath);
			if (pomContent == null) {
				continue;
			}
			String artifactId = findArtifactId(pomContent);
			if (artifactId == null || artifactId.isEmpty()) {
				continue;
			}
			boolean check = false;
			for (String filePath : resources.keySet()) {
				if (filePath.endsWith(muleFolder + artifactId + ".xml")) {
					check = true;
					break;
				}
			}
			if (!check) {
				issueList.add(ruleInitializer.createIssue(pomPath, "artifactId", "TBD",
						"Main file is not named after the project [ " + artifactId + " ]",
						"Name the main Mule file " + artifactId + ".xml in src/main/mule", "MINOR", "OPEN"));
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @MainProjectNameCheck");
		return issueList;
	}

	/**
	 * Returns the text of the artifactId element directly under the root project element, so the
	 * one inside parent is not read; null when there is none or the file cannot be parsed.
	 */
	private String findArtifactId(String pomContent) {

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
			doc = dBuilder.parse(new InputSource(new StringReader(pomContent)));
		} catch (SAXException | IOException e) {
			logger.error("Error while Parsing pom.xml ");
			e.printStackTrace();
		}
		if (doc == null || !doc.getDocumentElement().getNodeName().equals("project")) {
			return null;
		}

		NodeList projectChildren = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < projectChildren.getLength(); i++) {
			Node child = projectChildren.item(i);
			if (!child.getNodeName().equals("#text") && child.getNodeName().equals("artifactId")) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}
}
