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
 * CheckLoggingAndAuditingFlowReferences
 * This rule reports a main flow (started by a listener or scheduler) that has no flow-ref to a
 * logging flow (name contains "log-") and one that has no flow-ref to an auditing flow (name
 * contains "audit-")
 */
public class CheckLoggingAndAuditingFlowReferences extends Rule {

	/**
	 * Issues pile up here across every file and every call to process on this instance.
	 */
	private List<Issue> issueList = new ArrayList<>();
	public Logger logger = LoggerFactory.getLogger(CheckLoggingAndAuditingFlowReferences.class);

	public CheckLoggingAndAuditingFlowReferences() {
		logger.info("Init - CheckLoggingAndAuditingFlowReferences");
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

			// Only XML files under src/main/mule are checked
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				// mule xml is parsed - here
				findLoggingAndAuditingFlowReferences(filePath, fileContent);
			}
		}

		// remove duplicate issues
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.info("Return : " + issueList.size() + " Issues @CheckLoggingAndAuditingFlowReferences");
		return issueList;

	}

	/**
	 * Find main flows without a flow-ref to a logging flow or to an auditing flow
	 **/
	private void findLoggingAndAuditingFlowReferences(String fileName, String fileContent) {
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

		for (int i = 0; i < rootNodeChilds.getLength(); i++) {
			// ignore #text
			if (!rootNodeChilds.item(i).getNodeName().equals("#text")) {
				Node childRootNode = rootNodeChilds.item(i);

				// only main flows: the first element child is a listener or a scheduler
				if (childRootNode.getNodeName().equals("flow") && isMainFlow(childRootNode)) {
					// get flow name
					Node nameAttribute = childRootNode.getAttributes().getNamedItem("name");
					// A flow without a name attribute is reported with an empty flow name.
					String flowName = nameAttribute != null ? nameAttribute.getNodeValue() : "";
					boolean logReference = false;
					boolean auditReference = false;
					// flow-refs at any depth inside the flow
					NodeList flowRefs = ((Element) childRootNode).getElementsByTagName("flow-ref");
					for (int j = 0; j < flowRefs.getLength(); j++) {
						Node refName = flowRefs.item(j).getAttributes().getNamedItem("name");
						// A plain substring test, so a flow-ref to "catalog-sync" also counts as a
						// logging reference.
						if (refName != null && refName.getNodeValue().contains("log-")) {
							logReference = true;
						}
						// One reference can satisfy both tests, e.g. "audit-log-flow".
						if (refName != null && refName.getNodeValue().contains("audit-")) {
							auditReference = true;
						}
					}
					// The logging and auditing checks are independent, so one flow can raise two
					// issues.
					if (!logReference) {
						issueList.add(ruleInitializer.createIssue(fileName, flowName, "TBD",
								"Main flow '" + flowName + "' has no flow-ref to a logging flow (log-)",
								"Call the logging flow from " + flowName + " with a flow-ref",
								"MINOR", "OPEN"));
					}
					if (!auditReference) {
						issueList.add(ruleInitializer.createIssue(fileName, flowName, "TBD",
								"Main flow '" + flowName + "' has no flow-ref to an auditing flow (audit-)",
								"Call the auditing flow from " + flowName + " with a flow-ref",
								"MINOR", "OPEN"));
					}
				} // flow part ends
			}
		}

	}

	/**
	 * A main flow starts with a listener or a scheduler as its first element
	 **/
	private boolean isMainFlow(Node flowNode) {
		// Only the first element child decides; text and comment nodes before it are skipped.
		// "listener" matches any connector listener, e.g. http:listener or file:listener. A flow
		// with no element children is not a main flow.
		NodeList flowChilds = flowNode.getChildNodes();
		for (int i = 0; i < flowChilds.getLength(); i++) {
			if (flowChilds.item(i).getNodeType() == Node.ELEMENT_NODE) {
				String firstName = flowChilds.item(i).getNodeName();
				return firstName.contains("listener") || firstName.contains("scheduler");
			}
		}
		return false;
	}

}
