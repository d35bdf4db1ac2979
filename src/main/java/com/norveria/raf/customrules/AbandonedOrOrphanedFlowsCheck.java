/*
 * Reports Mule flows and sub-flows that nothing appears to call. Names of flow-ref, flow and
 * sub-flow elements come from database queries. Each Mule XML file under src/main/mule is then
 * parsed, and a recursive walk records flows started by a scheduler or listener, plus values
 * written by set-variable or a DataWeave script. These sets are subtracted from the flow and
 * sub-flow names, and each remaining name is reported against the Mule files whose text contains
 * it. All sets are instance fields shared by process and the tree walk.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.dom.CharacterDataImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * AbandonedOrOrphanedFlowsCheck
 * This rule will check for Abandend or Orphaned Flows
 */
public class AbandonedOrOrphanedFlowsCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(AbandonedOrOrphanedFlowsCheck.class);
	private List<Issue> issueList = new ArrayList<>();
	/**
	 * Names of flows with a source child (scheduler or listener), filled by iterateNodes; these
	 * flows are never reported.
	 */
	private Set<String> mainFlows = new HashSet<>();
	/**
	 * Strings from set-variable value attributes and from DataWeave CDATA after ---; a flow or
	 * sub-flow whose name equals one of them counts as used.
	 */
	private Set<String> setVarValues = new HashSet<>();
	/**
	 * Targets of flow-ref elements, read from the database; a name here marks both flows and
	 * sub-flows as used.
	 */
	private Set<String> flowRefNames = new HashSet<>();
	private Set<String> flowNames = new HashSet<>();
	private Set<String> subFlowNames = new HashSet<>();

	public AbandonedOrOrphanedFlowsCheck() {
		logger.info("Init - AbandonedOrOrphanedFlowsCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		String sqlForFlowRef = "select attr_value from attr_table_x where attr_name = 'name' and node_id in (select node_id from node_name_table_x where node_name = 'flow-ref')";
		ArrayList<ArrayList<String>> listOfFlowRef = Utilities.dbw.queryDatabaseToList(sqlForFlowRef);

		String sqlForFlows = "select attr_value from attr_table_x where attr_name = 'name' and node_id in (select node_id from node_name_table_x where node_name = 'flow')";
		ArrayList<ArrayList<String>> listOfFlows = Utilities.dbw.queryDatabaseToList(sqlForFlows);

		String sqlForSubFlows = "select attr_value from attr_table_x where attr_name = 'name' and node_id in (select node_id from node_name_table_x where node_name = 'sub-flow')";
		ArrayList<ArrayList<String>> listOfSubFlows = Utilities.dbw.queryDatabaseToList(sqlForSubFlows);

		// Each loop starts at index 1, so the first row of every query result is never added;
		// column 0 holds the name value.
		for (int i = 1; i < listOfFlowRef.size(); i++) {
			List<String> list = listOfFlowRef.get(i);
			flowRefNames.add(list.get(0));
		}

		for (int j = 1; j < listOfFlows.size(); j++) {
			List<String> list = listOfFlows.get(j);
			String flowName = list.get(0);
			// Flows accepted by the APIkit name test are kept out of the candidates, so they are
			// never reported.
			if (!Utilities.isAPIKITFlowName(flowName)) {
				flowNames.add(list.get(0));
			}
		}

		for (int k = 1; k < listOfSubFlows.size(); k++) {
			List<String> list = listOfSubFlows.get(k);
			subFlowNames.add(list.get(0));
		}

		// This XML pass must come before the subtractions below, because it is what fills
		// mainFlows and setVarValues.
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				logger.debug("Found Mule Source File : " + filePath + " @AbandonedOrOrphanedFlowsCheck");
				findAbandonedFlowsInGivenXML(filePath, fileContent);
			}
		}

		logger.debug("Check any UnUsed Flows in Flows List");

		if (flowNames.size() > 0 && !flowNames.isEmpty()) {
			// Removal is by exact string equality: a flow-ref to orderFlow removes orderFlow but
			// not orderFlow2.
			flowNames.removeAll(flowRefNames);
		}

		logger.debug("Check any UnUsed SubFlows in Flows List");

		if (subFlowNames.size() > 0 && !subFlowNames.isEmpty()) {
			// Sub-flows are not matched against mainFlows, since sources are only recorded on
			// flows.
			subFlowNames.removeAll(flowRefNames);
			subFlowNames.removeAll(setVarValues);
		}

		if (flowNames.size() > 0 && !flowNames.isEmpty()) {
			flowNames.removeAll(mainFlows);
			flowNames.removeAll(setVarValues);
		}

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				for (String flowName : flowNames) {
					// This is a plain substring test. Every Mule file whose text contains the name
					// gets an issue, including a file that only refers to it, or one where it
					// appears inside a longer word.
					if (fileContent.contains(flowName)) {
						issueList.add(ruleInitializer.createIssue(Utilities.getFileNameFromAbsolutePath(filePath), "",
								"TBD",
								"Found unused flow : " + flowName + " in " + Utilities.getFileNameFromAbsolutePath(filePath) + " ",
								"Remove unused flow", "MAJOR", "OPEN"));
					}
				}

				for (String subFlowName : subFlowNames) {
					if (fileContent.contains(subFlowName)) {
						issueList.add(ruleInitializer.createIssue(Utilities.getFileNameFromAbsolutePath(filePath), "",
								"TBD",
								"Found unused sub-flow : " + subFlowName + " in " + Utilities.getFileNameFromAbsolutePath(filePath)
										+ " ",
								"Remove unused sub-flow", "MAJOR", "OPEN"));
					}
				}
			}
		}

		logger.info("Return : " + issueList.size() + " Issues @ComponentNamingConventionCheck");
		// remove duplicates
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		return issueList;

	}

	/**
	 * Parses one file and passes its root element to iterateNodes. A file that does not parse adds
	 * nothing to the shared sets.
	 */
	private void findAbandonedFlowsInGivenXML(String filePath, String fileContent) {

		logger.info(" FIle Path : "+filePath);
		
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
			logger.error("Error while Parsing given XML ");
			e.printStackTrace();
			return;
		}

		Node xmlRootNode = doc.getDocumentElement();
		iterateNodes(xmlRootNode);
	}

	/**
	 * Visits only the direct children of the given node and recurses into flow, sub-flow,
	 * ee:transform, ee:variables and ee:set-variable. Other elements, such as scopes and routers,
	 * are not entered, so set-variable elements nested in them are not seen. Each child takes only
	 * the first branch that matches.
	 */
	private void iterateNodes(Node xmlRootNode) {

		NodeList flowRootNodes = xmlRootNode.getChildNodes();

		for (int i = 0; i < flowRootNodes.getLength(); i++) {

			Node childNode = flowRootNodes.item(i);
			String childNodeName = childNode.getNodeName();

			// ignore text and http:listener-config
			if (childNodeName.equals("#text") || childNodeName.equals("http:listener-config")) {
				continue;
			}

			// Only inside a flow is a child whose name contains "scheduler" or "listener" a source;
			// the enclosing flow's name attribute is then recorded as an entry point. Top-level
			// elements of the root have no such flow.
			boolean inFlow = xmlRootNode.getNodeName().equals("flow");
			// Because contains is used, prefixed elements such as http:listener, sftp:listener or
			// any scheduler element all mark the flow.
			if (inFlow && childNodeName.contains("scheduler")) {
				mainFlows.add(xmlRootNode.getAttributes().getNamedItem("name").getNodeValue());
			}

			else if (inFlow && childNodeName.contains("listener")) {
				mainFlows.add(xmlRootNode.getAttributes().getNamedItem("name").getNodeValue());
			}

			else if (childNodeName.equals("set-variable")) {
				// Recorded wherever a set-variable is a direct child of a walked node, whether
				// that node is a flow, a sub-flow or the root.
				String setVarValue = childNode.getAttributes().getNamedItem("value").getNodeValue();
				setVarValues.add(setVarValue);
			}

			else if (childNodeName.equals("#cdata-section")) {
				CharacterDataImpl cimpl = (CharacterDataImpl) childNode;
				String cdata = cimpl.getData();
				// Keeps the text after the first ---, with quotes removed and whitespace trimmed.
				// For example, a script ending in --- 'orderFlow' yields orderFlow. When --- is
				// absent, substringAfter returns an empty string, which is added as well.
				String setVarValue = StringUtils.substringAfter(cdata, "---");
				setVarValue = setVarValue.replaceAll("'", "").replaceAll("\"", "").trim();
				setVarValues.add(setVarValue);
			}

			else if (childNodeName.equals("ee:set-variable")) {
				// The ee cases let the walk reach CDATA along flow, ee:transform, ee:variables and
				// ee:set-variable; script text under other ee children is not collected.
				iterateNodes(childNode);
			}

			else if (childNodeName.equals("ee:transform")) {
				iterateNodes(childNode);
			}

			else if (childNodeName.equals("ee:variables")) {
				iterateNodes(childNode);
			}

			else if (childNode.getNodeName().equals("flow")) {
				iterateNodes(childNode);
			}

			else if (childNode.getNodeName().equals("sub-flow")) {
				iterateNodes(childNode);
			}

		}

	}

}
