/*
 * Reports main flows, meaning flows whose first element's name contains "listener", that have no
 * direct error-handler child and that use flow-ref to call another such main flow, a sub-flow, or
 * a non-listener flow that also lacks a handler. process hands each Mule XML file under
 * src/main/mule to flowReferencesInSourceXML, which parses it and fills the shared fields: the
 * three name collections and flowReferencesMap, built by the recursive findFlowRefsInFlow.
 * Matching runs only after every file is scanned, so a call to a flow defined in another file is
 * still found. Names are plain strings, so equal names from different files merge.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * Description: Main Flow calling to other Flows must have error stratergy in Exception Handling
 * 
 *
 */
public class FlowRefCallsMainFlowWithoutErrorHandlerCheck extends Rule
{

	public Logger logger = LoggerFactory.getLogger(FlowRefCallsMainFlowWithoutErrorHandlerCheck.class);
	
	private List<Issue> issueList = new ArrayList<Issue>();
	/**
	 * Keys are names of listener flows with no direct error-handler child; the value is the file
	 * name, and process reads only the keys.
	 */
	private Map<String, String> mainFlowsWithoutHandlerMap = new HashMap<String, String>();
	/**
	 * Names of flows whose first element is not a listener, or that have no element at all, and
	 * that have no direct error-handler child.
	 */
	private List<String> normalFlowsWithoutHandlers = new ArrayList<String>();
	/**
	 * Every top-level sub-flow name is recorded, even an empty one, since sub-flows are not
	 * checked for a handler themselves.
	 */
	private List<String> subFlowNames = new ArrayList<String>();
	/**
	 * The map is keyed by the referenced name and keeps every flow that references it.
	 */
	private MultiValuedMap<String,String> flowReferencesMap=new HashSetValuedHashMap<String, String>();

	/**
	 * Basic constructor used to set logging
	 */
	public FlowRefCallsMainFlowWithoutErrorHandlerCheck()
	{

		logger.debug("Init - FlowRefCallsMainFlowWithoutErrorHandlerCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	/**
	 * This is the main function that invokes when rule processor executes
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources)
	{

		for (Map.Entry<String, String> entry : resources.entrySet())
		{
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			// The path must contain src, main and mule joined by the platform separator, so a path
			// written with the other separator is not scanned.
			if (filePath.endsWith(".xml") && (filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)))
			{
				logger.debug("Found Mule Source File : " + filePath);
				flowReferencesInSourceXML(filePath, fileContent);
			}
		}
		// The keys are copied only after the loop, so references between files resolve whatever
		// order the resources map yields.
		List<String> mainFlowsWithoutHandlers = new ArrayList<String>(mainFlowsWithoutHandlerMap.keySet());

		// Each entry is one distinct target and caller pair; a flow that calls the same target
		// twice gives a single entry, because the set-valued map drops the repeated value.
		for (Map.Entry<String, String> entrys : flowReferencesMap.entries())
		{
			String flowName = entrys.getValue();
			String flowRefName = entrys.getKey();
			// The three checks are independent, so a target name recorded in more than one
			// collection, such as a listener flow in one file and a sub-flow of the same name in
			// another, yields an issue for each match.
			if (mainFlowsWithoutHandlers.contains(flowName) && mainFlowsWithoutHandlers.contains(flowRefName))
			{
				issueList.add(ruleInitializer.createIssue(flowName, "", "TBD", "Erorr Handler was not configured in Main Flow : " + flowName + " and referce to :" + flowRefName + " main-flow", "Configure Error Handler in Main Flow", "MAJOR", "OPEN"));
			}
			if (mainFlowsWithoutHandlers.contains(flowName) && subFlowNames.contains(flowRefName))
			{
				issueList.add(ruleInitializer.createIssue(flowName, "", "TBD", "Erorr Handler was not configured in Main Flow: " + flowName + " and referce to :" + flowRefName + " sub-flow", "Configure Error Handler in Main Flow", "MAJOR", "OPEN"));
			}
			if (mainFlowsWithoutHandlers.contains(flowName) && normalFlowsWithoutHandlers.contains(flowRefName))
			{
				issueList.add(ruleInitializer.createIssue(flowName, "", "TBD", "Erorr Handler was not configured in Main Flow: " + flowName + " and referce to another flow :" + flowRefName + " (flow without Error Handler)", "Configure Error Handler in Main Flow", "MAJOR", "OPEN"));
			}
		}
		// removing duplicated issues if any
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return Issues @FlowLengthOfSubFlowCheck");
		return issueList;
	}


	/**
	 * Parses one Mule file and records, for each top-level flow or sub-flow, its kind, whether it
	 * lacks a handler, and the flow-refs it contains; a file without "<mule" or one that fails to
	 * parse adds nothing.
	 */
	private void flowReferencesInSourceXML(String filePath, String fileContent)
	{
		if (!fileContent.contains("<mule"))
			return;

		// variables to hold DOM parsing data
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document document = null;

		// Document builder , parsing the document to find nodes
		try
		{
			// disable external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			// A file that does not parse is skipped
			document = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		}
		catch (SAXException | IOException e)
		{
			logger.error("Error while Parsing given XML ");
			e.printStackTrace();
			return;
		}

		String fileName = Utilities.getFileNameFromAbsolutePath(filePath);

		// variables to hold nodes and attributes and values etc
		Node xmlRootNode = document.getDocumentElement();
		NodeList flowRootNodes = xmlRootNode.getChildNodes();

		// iterating and getting all content in the xml file

		for (int i = 0; i < flowRootNodes.getLength(); i++)
		{
			if (flowRootNodes.item(i).getNodeName().equals("#text"))
				continue;
			else
			{
				Node flowRootNode = flowRootNodes.item(i);
				// check if the flow is main flow than capture its name nd check for the exception startergy
				String flowName;
				// A flow with no child nodes at all is skipped; whitespace counts as a child, so
				// for a flow holding only whitespace firstElement is null, the source name becomes
				// "" and the flow lands in normalFlowsWithoutHandlers.
				if (flowRootNode.getNodeName().equals("flow") && (flowRootNode.getChildNodes().getLength() > 0))
				{
					flowName = flowRootNode.getAttributes().getNamedItem("name").getNodeValue();
					// References are collected for every flow, not only main flows, because the
					// callee side of each pair is matched later against all three collections.
					findFlowRefsInFlow(flowRootNode.getChildNodes(), flowName);

					// The first element child, the first element in document order, is the source
					Node firstElement = ((Element) flowRootNode).getElementsByTagName("*").item(0);
					String listenerNodeName = firstElement == null ? "" : firstElement.getNodeName();
					// This is a substring test: "http:listener" qualifies, while a flow starting
					// with a scheduler does not.
					if (listenerNodeName.contains("listener"))
					{
						int count = 0;
						// Only direct children named exactly error-handler count; a handler nested
						// deeper or written with a namespace prefix leaves the count at zero.
						for (int j = 0; j < flowRootNode.getChildNodes().getLength(); j++)
						{
							if (!flowRootNode.getChildNodes().item(j).getNodeName().equals("#text"))
							{
								if (flowRootNode.getChildNodes().item(j).getNodeName().equals("error-handler"))
									++count;
							}
						}
						if (count < 1)
							mainFlowsWithoutHandlerMap.put(flowName, fileName);
					}
					else
					{
						int count = 0;
						for (int j = 0; j < flowRootNode.getChildNodes().getLength(); j++)
						{
							if (!flowRootNode.getChildNodes().item(j).getNodeName().equals("#text"))
							{
								if (flowRootNode.getChildNodes().item(j).getNodeName().equals("error-handler"))
									++count;
							}
						}
						if (count < 1)
						{
							normalFlowsWithoutHandlers.add(flowName);
						}
					}
				}
				if (flowRootNode.getNodeName().equals("sub-flow"))
				{
					flowName = flowRootNode.getAttributes().getNamedItem("name").getNodeValue();
					subFlowNames.add(flowName);
					findFlowRefsInFlow(flowRootNode.getChildNodes(), flowName);
				}
			}
		}
	}

	/**
	 * Walks the given nodes depth first and adds one map entry per flow-ref found, with the target
	 * name as key and flowName as value.
	 */
	private void findFlowRefsInFlow(NodeList flowComponents, String flowName)
	{
		String flowRefName;
		for (int i = 0; i < flowComponents.getLength(); i++)
		{
			Node flowRefComponent = flowComponents.item(i);
			if (flowRefComponent.getNodeName().equals("#text"))
				continue;
			else if (flowRefComponent.getNodeName().equals("flow-ref"))
			{
				// A flow-ref's own children are not searched, since the else-if below is not
				// reached for it.
				flowRefName = flowRefComponent.getAttributes().getNamedItem("name").getNodeValue();
				// The key is the target name and the value is the caller
				flowReferencesMap.put(flowRefName,flowName);
			}
			else if (flowRefComponent.getChildNodes().getLength() > 0)
			{
				// Any other element with children is searched, so a flow-ref nested inside a
				// choice or similar block is recorded for the same enclosing flow.
				findFlowRefsInFlow(flowRefComponent.getChildNodes(), flowName);
			}
		}
	}
}
