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
 * AutoArchivalCheck
 * This rule will check for Auto Archival of files after processing from sftp,ftp,file listener
 */
public class AutoArchivalCheck extends Rule {

	private List<Issue> issueList = new ArrayList<>();
	public Logger logger = LoggerFactory.getLogger(AutoArchivalCheck.class);

	public AutoArchivalCheck() {
		logger.info("Init - AutoArchivalCheck");
	}

	// initialize the rule
	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// iterate over all the resources(files) in the given directory
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// first is the file full path
			String filePath = entry.getKey();
			// second is the file content
			String fileContent = entry.getValue();

			// Only XML files under src/main/mule are checked, matched with the platform's file
			// separator.
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				// mule xml is parsed - here
				findListenersWithoutAutoArchival(filePath, fileContent);
			}
		}

		// remove duplicate issues
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.info("Return : " + issueList.size() + " Issues @AutoArchiveCheck");
		return issueList;

	}

	/**
	 * Find file, ftp and sftp listeners without a moveToDirectory
	 **/
	private void findListenersWithoutAutoArchival(String fileName, String fileContent) {
		// handling scenario if file is not mule-xml but xml only
		if (!fileContent.contains("<mule")) {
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
			// A file that does not parse is skipped
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			return;
		}
		Node rootNode = doc.getDocumentElement();

		NodeList rootNodeChilds = rootNode.getChildNodes();

		for (int i = 0; i < rootNodeChilds.getLength(); i++) {
			// ignore #text
			if (!rootNodeChilds.item(i).getNodeName().equals("#text")) {
				Node childRootNode = rootNodeChilds.item(i);

				// if root is flow
				if (childRootNode.getNodeName().equals("flow")) {
					// get flow name
					String flowName = childRootNode.getAttributes().getNamedItem("name").getNodeValue();
					for (int j = 0; j < childRootNode.getChildNodes().getLength(); j++) {
						if (!childRootNode.getChildNodes().item(j).getNodeName().equals("#text")) {
							Node childNode = childRootNode.getChildNodes().item(j);
							// A listener is flagged only when it lacks a moveToDirectory
							// attribute, and only when it sits directly under a top-level flow.
							if ((childNode.getNodeName().equals("sftp:listener") || childNode.getNodeName().equals("ftp:listener")
									|| childNode.getNodeName().equals("file:listener")) && childNode.getAttributes().getNamedItem("moveToDirectory") == null) {
								// file is not return back to directory,no auto-archival
								issueList.add(ruleInitializer.createIssue(fileName, rootNode.getNodeName(), "TBD",
										"No auto-archival in '" + childNode.getNodeName() + "'", " Path is not set to store the file, in "
												+ flowName + " : set the path to store the data after processing",
										"MAJOR", "OPEN"));
							}
						}
					}
				} // flow part ends
			}
		}

	}

}
