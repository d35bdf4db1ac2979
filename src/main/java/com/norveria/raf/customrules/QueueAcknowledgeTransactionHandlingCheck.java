/*
 * Checks JMS settings in Mule configuration files. process keeps .xml files under src/main/mule
 * whose text contains <mule; findQueueAcknowledgementTransactionHandling parses each one and walks
 * every flow and sub-flow with recursivelyCheck. That walk sends jms:listener and jms:consume
 * elements to both the acknowledgement and transactional checks, jms:publish to the transactional
 * check only, and descends through everything else. All checks append to the shared issueList,
 * which process de-duplicates before returning.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class QueueAcknowledgeTransactionHandlingCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(QueueAcknowledgeTransactionHandlingCheck.class);
	/**
	 * Kept across process calls, so earlier issues remain in the list.
	 */
	private List<Issue> issueList = new ArrayList<>();

	public QueueAcknowledgeTransactionHandlingCheck() {
		logger.info("Init - QueueAcknowledgeTransactionHandlingCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				if (fileContent.contains("<mule")) {
					findQueueAcknowledgementTransactionHandling(filePath, fileContent);
				}
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @PayloadRuleCheck");
		return issueList;
	}

	private void findQueueAcknowledgementTransactionHandling(String filePath, String fileContent) {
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
		// Parse errors are only printed and leave doc null, so the file is skipped.
		if (doc == null) {
			return;
		}
		Node xmlRootNode = doc.getDocumentElement();
		NodeList flowRootNodes = xmlRootNode.getChildNodes();
		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			if (flowRootNodes.item(i).getNodeName().equals("#text")) {
				continue;
			}

			if (flowRootNodes.item(i).getNodeName().equals("flow") || flowRootNodes.item(i).getNodeName().equals("sub-flow")) {
				NodeList flowComponents = flowRootNodes.item(i).getChildNodes();
				// Issues carry the value from Utilities.getFileNameFromAbsolutePath rather than
				// filePath itself; it is recomputed for each flow.
				String fileName = Utilities.getFileNameFromAbsolutePath(filePath);
				if (flowComponents.getLength() > 0) {
					for (int j = 0; j < flowComponents.getLength(); j++) {
						if (!flowComponents.item(j).getNodeName().equals("#text")) {
							Node flowComponent = flowComponents.item(j);
							recursivelyCheck(flowComponent, fileName);
						}
					}
				}
			}
		}
	}

	private void recursivelyCheck(Node flowComponent, String fileName) {
		// check jms listener
		if (flowComponent.getNodeName().equals("jms:listener") || flowComponent.getNodeName().equals("jms:consume")) {
			checkAcknowledgementMode(flowComponent, fileName);
			checkTransactionalAction(flowComponent, fileName);
		} else if (flowComponent.getNodeName().equals("jms:publish")) {
			// check transactional action
			checkTransactionalAction(flowComponent, fileName);
		} else {
			// Other elements are searched at any depth, so a JMS component inside nested scopes is
			// still found.
			if (flowComponent.getChildNodes().getLength() > 0) {
				for (int i = 0; i < flowComponent.getChildNodes().getLength(); i++) {
					if (!flowComponent.getChildNodes().item(i).getNodeName().equals("#text")) {
						Node childComponent = flowComponent.getChildNodes().item(i);
						recursivelyCheck(childComponent, fileName);
					}
				}
			}
		}
	}

	private void checkAcknowledgementMode(Node flowComponent, String fileName) {
		logger.debug("Checking AcknowledgementMode against : " + flowComponent.getNodeName());
		// The accepted ackMode values; the list is rebuilt on every call.
		List<String> acknowledgeModes = new ArrayList<>();
		acknowledgeModes.add("AUTO");
		acknowledgeModes.add("DUPS_OK");
		acknowledgeModes.add("IMMEDIATE");
		acknowledgeModes.add("MANUAL");
		Boolean queueConsumerFound = false;
				
		if(flowComponent.getChildNodes().getLength() >0) {
			for(int i=0;i< flowComponent.getChildNodes().getLength(); i++) {
				if(flowComponent.getChildNodes().item(i).getNodeName().equals("#text")) {
					continue;
				}
				// Only the first jms:consumer-type child is examined, because the loop breaks
				// after it whatever the outcome.
				if(flowComponent.getChildNodes().item(i).getNodeName().equals("jms:consumer-type")) {
					// getElementsByTagName("*") lists descendants in document order, so item(0) is
					// the first element inside consumer-type; a jms:queue-consumer there sets the
					// flag, and any other element leaves it false so no acknowledgement check
					// follows.
					try { 
						// The first element child, the first element in document order, is the
						// consumer; none throws the NullPointerException handled below.
						if (((Element) flowComponent.getChildNodes().item(i)).getElementsByTagName("*").item(0).getNodeName().equals("jms:queue-consumer")) {
							queueConsumerFound = true;
						}
						logger.debug("break for loop on founding queue consumer : "+ flowComponent.getNodeName());
						break;
					} catch(NullPointerException npEx) {
						// Reached when consumer-type holds no element, since item(0) is then null
						// and its getNodeName call throws; the flag stays false.
						logger.debug("JMS Consumer not configured with QueueConsumer and Breaking Loop");
						break;
					}
				}
			}
		}
		
		try {
			// The ackMode rule applies only to queue consumers; without a jms:consumer-type child
			// the flag stays false and nothing is reported.
			if (queueConsumerFound) {
				// A missing ackMode attribute makes getNamedItem return null, so getNodeValue
				// throws and the catch below raises the same MAJOR issue as an unlisted value.
				String acknowledgeMode = flowComponent.getAttributes().getNamedItem("ackMode").getNodeValue();

				// For example ackMode="MANUAL" only logs, while any value outside the four listed
				// modes is reported.
				if (acknowledgeMode != null && acknowledgeModes.contains(acknowledgeMode)) {
					logger.info("Acknowledgement is configured against JMS "+flowComponent.getNodeName()+" .");
				} else {
					issueList.add(ruleInitializer.createIssue(fileName, "", "TBD",
							"Message Acknowledgement is not configured in " + flowComponent.getNodeName() + " .",
							"Configure Message AcknowledgeMent","MAJOR", "OPEN"));
				}
			}
		} catch (NullPointerException npEx) {
			issueList.add(ruleInitializer.createIssue(fileName, "", "TBD",
					"Message Acknowledgement is not configured in " + flowComponent.getNodeName() + " .",
					"Configure Message AcknowledgeMent","MAJOR", "OPEN"));
			
			npEx.printStackTrace();
		}
	}

	private void checkTransactionalAction(Node flowComponent, String fileName) {
		try {
			// A missing transactionalAction attribute makes getNamedItem return null and the
			// lookup throw; the catch treats that as the default and raises nothing.
			String transactionalAction = flowComponent.getAttributes().getNamedItem("transactionalAction").getNodeValue();
			// Only the exact value NOT_SUPPORTED is reported; every other value just logs.
			if (transactionalAction.equals("NOT_SUPPORTED")) {
				issueList.add(ruleInitializer.createIssue(
						fileName, "", "TBD",
						"Transactional Actions were not Handled on JMS " + flowComponent.getNodeName() + ".",
						"Configure it to Default/JOIN_IF_POSSIBLE ", "MAJOR", "OPEN"));
			}else {
				logger.info("Transactional Action Configured to ALWAYS_JOIN ");
			}
		} catch (NullPointerException npEx) {
			logger.info("Transactional Action Configured to Default / JOIN_IF_POSSIBLE ");
			
		}
	}
}
