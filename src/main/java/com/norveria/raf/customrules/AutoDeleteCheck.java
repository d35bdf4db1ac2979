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
 * AutoDeleteCheck
 * This rule reports a file, ftp or sftp listener directly under a flow that neither deletes
 * (autoDelete="true") nor moves (moveToDirectory) the files it has processed
 */
public class AutoDeleteCheck extends Rule {

	/**
	 * Issues pile up here across every file and every call to process on this instance; distinct()
	 * only drops repeats.
	 */
	private List<Issue> issueList = new ArrayList<>();
	public Logger logger = LoggerFactory.getLogger(AutoDeleteCheck.class);

	public AutoDeleteCheck() {
		logger.info("Init - AutoDeleteCheck");
	}

	// initialize the rule
	RuleInitializer ruleInitializer = new RuleInitializer();

	/**
	 * The path test uses File.separator, so only keys written with the platform separator and
	 * containing src/main/mule are checked.
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// iterate over all the resources(files) in the given directory
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// first is the file full path
			String filePath = entry.getKey();
			// second is the file content
			String fileContent = entry.getValue();

			// Only XML files under src/main/mule are checked
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				// mule xml is parsed - here
				findListenersWithoutAutoDelete(filePath, fileContent);
			}
		}

		// remove duplicate issues
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.info("Return : " + issueList.size() + " Issues @AutoDeleteCheck");
		return issueList;

	}

	/**
	 * Find file, ftp and sftp listeners that neither delete nor move the processed files
	 **/
	private void findListenersWithoutAutoDelete(String fileName, String fileContent) {
		// handling scenario if file is not mule-xml but xml only
		if (!fileContent.contains("<mule")) {
			// Files without "<mule" in their text are skipped before any parsing.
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
		Node rootNode = doc.getDocumentElement();

		NodeList rootNodeChilds = rootNode.getChildNodes();

		// Only direct children of the root are checked, and only direct children of each flow, so
		// a listener nested deeper is not seen.
		for (int i = 0; i < rootNodeChilds.getLength(); i++) {
			// ignore #text
			if (!rootNodeChilds.item(i).getNodeName().equals("#text")) {
				Node childRootNode = rootNodeChilds.item(i);

				// if root is flow
				if (childRootNode.getNodeName().equals("flow")) {
					// get flow name
					Node nameAttribute = childRootNode.getAttributes().getNamedItem("name");
					// A flow without a name attribute is reported with an empty flow name.
					String flowName = nameAttribute != null ? nameAttribute.getNodeValue() : "";
					for (int j = 0; j < childRootNode.getChildNodes().getLength(); j++) {
						if (!childRootNode.getChildNodes().item(j).getNodeName().equals("#text")) {
							Node childNode = childRootNode.getChildNodes().item(j);
							if (childNode.getNodeName().equals("sftp:listener") || childNode.getNodeName().equals("ftp:listener")
									|| childNode.getNodeName().equals("file:listener")) {
								Node autoDelete = childNode.getAttributes().getNamedItem("autoDelete");
								// Only the exact value "true" counts, so autoDelete="TRUE" or a
								// property placeholder is treated as not deleting.
								boolean deletes = autoDelete != null && autoDelete.getNodeValue().equals("true");
								// Any moveToDirectory attribute counts as moving, whatever its
								// value, even an empty one.
								boolean moves = childNode.getAttributes().getNamedItem("moveToDirectory") != null;
								// processed files stay where they are
								if (!deletes && !moves) {
									issueList.add(ruleInitializer.createIssue(fileName, flowName, "TBD",
											"No auto-delete in '" + childNode.getNodeName() + "' of flow '" + flowName
													+ "': processed files are neither deleted nor moved",
											"Set autoDelete=\"true\" or a moveToDirectory on the listener so processed files are not picked up again",
											"MAJOR", "OPEN"));
								}
							}
						}
					}
				} // flow part ends
			}
		}

	}

}
