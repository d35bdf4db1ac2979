/*
 * Looks for payload-as-String conversions in Mule configuration files. process filters the
 * resources map to .xml paths under src/main/mule, findUsageOfPayloadInXML parses each one and
 * passes every child of each top-level flow or sub-flow to recursiveCheckPayload, which tests that
 * node's attributes and then descends into element children. Findings are appended to the
 * issueList field rather than returned, so process gathers them all and de-duplicates once at the
 * end.
 */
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
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PayloadRuleCheck extends Rule {

	public static Logger logger = LoggerFactory.getLogger(PayloadRuleCheck.class);
	
	private List<Issue> issueList = new ArrayList<>();	// Creating List of Issues

	// Constructor Object
	public PayloadRuleCheck() {
		logger.info("Init - PayloadRuleCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();


	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// With the separator-based segment, a path such as /proj/src/main/mule/api.xml is
			// scanned while /proj/src/test/munit/a.xml is not.
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				findUsageOfPayloadInXML(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @PayloadRuleCheck");
		return issueList;
	}

	private void findUsageOfPayloadInXML(String fileName, String fileContent) {
		// Content without a <mule tag is ignored before any parsing.
		if (!fileContent.contains("<mule")) {
			return;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

		try {
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		try {
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}

		// A parse failure is only printed and leaves doc null, so this file is skipped rather than
		// stopping the whole rule.
		if (doc == null) {
			return;
		}

		Node xmlRootNode = doc.getDocumentElement();
		NodeList flowRootNodes = xmlRootNode.getChildNodes();
		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			if (flowRootNodes.item(i).getNodeName().equals("#text")) {
				continue;
			}

			// Only flows and sub-flows are walked; other top-level elements are never checked.
			if (flowRootNodes.item(i).getNodeName().equals("flow")
					|| flowRootNodes.item(i).getNodeName().equals("sub-flow")) {
				 // flow/ sub-flow childs. 
				NodeList flowComponents = flowRootNodes.item(i).getChildNodes();	
				if (flowComponents.getLength() > 0) {
					for (int j = 0; j < flowComponents.getLength(); j++) {
						if (!flowComponents.item(j).getNodeName().equals("#text")) {
							Node flowComponent = flowComponents.item(j);
							recursiveCheckPayload(flowComponent, fileName);
						}
					}
				}
			}
		}
	}
	
	public void recursiveCheckPayload(Node flowComponent, String fileName) {	// Attribute checks. If it contains payload as String there, Then raise Alert.
		try {
		// Non-element nodes report null attributes, which this guard skips.
		if(flowComponent.getAttributes() != null && flowComponent.getAttributes().getLength()>0) {
			//check attributes for contents #[payload as String]
			for (int i = 0; i < flowComponent.getAttributes().getLength(); i++) {
				if(!flowComponent.getAttributes().item(i).getNodeName().equals("#text")) {
					Attr attribute = (Attr) flowComponent.getAttributes().item(i);
					String attributeName = attribute.getNodeName();
					String attributeValue = attribute.getNodeValue();
					// Any attribute whose value contains "#[payload as String]" produces an issue
					// naming the element and that attribute; the second contains test alone
					// decides, since it implies the first.
					if (attributeValue.contains("payload") && attributeValue.contains("#[payload as String]")) {
						issueList.add(ruleInitializer.createIssue(fileName, flowComponent.getNodeName(), "TBD",
								"Payload copy made as String \t[" + attributeName + "]=" + attributeValue,
								"Making copy of large payloads is not advised until necessory", "MINOR", "OPEN"));
					}
				}
			}
		}
		
		// Comment or text nodes handed over from the flow level have no children, so the walk ends
		// there.
		if(flowComponent.getChildNodes() != null && flowComponent.getChildNodes().getLength()>0) {
			//check its child node for contents
			for (int i = 0; i < flowComponent.getChildNodes().getLength(); i++) {
				if (!flowComponent.getChildNodes().item(i).getNodeName().equals("#text")) {
					Node currentNode = flowComponent.getChildNodes().item(i);
					// Comments and CDATA children are not recursed into.
					if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
						recursiveCheckPayload(currentNode, fileName);// Element children are checked recursively.
					}
				}
			}	
			}
		} catch(NullPointerException npEx) {
			// A NullPointerException stops checking this node and its remaining children, but
			// siblings are still checked because each recursive call has its own handler.
			npEx.printStackTrace();
			logger.error("NullPointer Error on Could Not fing Values :");
		}
	}
}
