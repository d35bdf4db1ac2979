package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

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

/***
 *  	AccidentalConsumptionOfStreamCheck checks for loss in streaming against a 'Database Select'
 *  	that is followed by a set-payload and a logger.
 */


public class AccidentalConsumptionOfStreamCheck extends Rule {

	private List<Issue> issueList = new ArrayList<>();
	public Logger logger = LoggerFactory.getLogger(AccidentalConsumptionOfStreamCheck.class);
	
	public AccidentalConsumptionOfStreamCheck() {
		logger.info("Init - AccidentalConsumptionOfStreamCheck");
	}

	// initialize the rule
	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// iterate over all the resources(files)
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			// Any .xml file is examined, not only files under src/main/mule.
			if(filePath.endsWith(".xml")) {
				findaccidentalConsumptionOfStream(filePath, fileContent);
			}
			
		}

		// remove duplicate issues
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		
		logger.info("Return Issues @AccidentalConsumptionOfStreamCheck");
		return issueList;

	}

	/** Find Streaming Loss **/

	private void findaccidentalConsumptionOfStream(String fileName, String fileContent) {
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

		Node root = doc.getDocumentElement();
		NodeList rootChild = root.getChildNodes();
		// Only db:select processors that are direct children of top-level flows are checked.
		for (int i = 0; i < rootChild.getLength(); i++) {
			if (!rootChild.item(i).getNodeName().equals("#text")) {
				Node tempRoot = rootChild.item(i);
				if (tempRoot.getNodeName().equals("flow")) {
					NodeList tempChild = tempRoot.getChildNodes();
					for (int j = 0; j < tempChild.getLength(); j++) {
						if (!tempChild.item(j).getNodeName().equals("#text")) {
							Node flowChild = tempChild.item(j);
							if (flowChild.getNodeName().equals("db:select")) {
								// Each getNextSibling pair steps over the whitespace text node
								// between elements. This assumes the processors are separated by
								// exactly one text node each; a sibling past the end of the flow
								// is null.
								Node FirstSibling = flowChild.getNextSibling() == null ? null : flowChild.getNextSibling().getNextSibling();
								Node secondSibling = FirstSibling == null || FirstSibling.getNextSibling() == null ? null
										: FirstSibling.getNextSibling().getNextSibling();
								// An issue is raised only for the exact sequence db:select, then
								// set-payload, then logger.
								if (FirstSibling != null && secondSibling != null
										&& FirstSibling.getNodeName().equals("set-payload") && secondSibling.getNodeName().equals("logger")) {
									issueList.add(ruleInitializer.createIssue(fileName, root.getNodeName(), "TBD",
											"Found loss in streaming against 'Database Select' ",
											"Loss in Database streaming, Modify the flow ", "MINOR", "OPEN"));
								}
							}
						}
					}
				}
			}
		}
	}

}
