/*
 * Checks MUnit suite files from the resources map, which is keyed by file path with the file text
 * as value. process picks paths ending in -test-suite.xml, flags any whose parent folder lacks the
 * src/test/munit segment, and hands the text to checkMunitFlow, which parses it and inspects each
 * top-level munit:test. Issues from both steps accumulate in issueList and are de-duplicated
 * before return.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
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

public class MunitValidationCheck extends Rule {

	/**
	 * Shared across process calls, so issues from earlier runs stay in the list.
	 */
	private List<Issue> issueList = new ArrayList<>();

	public Logger logger = LoggerFactory.getLogger(MunitValidationCheck.class);

	public MunitValidationCheck() {
		logger.info("Init - MunitValidationCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();

			if (filePath.endsWith("-test-suite.xml")) {

				logger.debug("Founded Munit Test Cases File : " + filePath);

				File suiteFile = new File(filePath);

				// Built with File.separator so the match follows the host OS; on Unix a parent of
				// /proj/src/test/munit contains /src/test/munit and passes, while /proj/src/test
				// does not and is flagged.
				String folderStructure = File.separator + "src" + File.separator + "test" + File.separator + "munit";

				if(!suiteFile.getParent().contains(folderStructure)) {
					logger.error("Error in folder strucre, misMatch");
					issueList.add(ruleInitializer.createIssue(suiteFile.getName(), suiteFile.getParent(), "TBD",
							"incorrect folder structure",
							"munit should be present in /src/test/munit, change the structure",
							"MINOR", "OPEN"));		// Creating Issue as Per above Mentioned messages.
				}
				String fileContent = entry.getValue();

				// The content check runs whether or not the folder check raised an issue.
				issueList.addAll(checkMunitFlow(suiteFile.getName(), fileContent));
			}
		}
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @MunitValidationCheck");
		return issueList;
	}

	private List<Issue> checkMunitFlow(String fileName, String fileContent) {
		logger.debug("Check Munit Flow Errors");		// fileContent is complete File Data
		List<Issue> list = new ArrayList<>();
		// Text without a <mule tag returns an empty list, so other XML never reaches the parser.
		if (!fileContent.contains("<mule")) {
			return list;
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
		// Any exception from here on, including a parse error, a null builder or a test without a
		// name attribute, lands in the catch below and ends the walk; only issues found before it
		// are returned.
		doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		
			Node root = doc.getDocumentElement();		// GETS THE MULE COMPONENT
			NodeList rootChild = root.getChildNodes();
			for (int i = 0; i < rootChild.getLength(); i++) {
				// Whitespace between elements arrives as #text nodes and is skipped; other nodes
				// such as comments fall through but match none of the names below.
				if (rootChild.item(i).getNodeName().equals("#text")) {
					continue;
				}
				Node tempRoot = rootChild.item(i);
				if (tempRoot != null) {
					if (tempRoot.getNodeName().equals("munit:test")) {	// list of munit tests.
						String testName = tempRoot.getAttributes().getNamedItem("name").getNodeValue();		// Getting Test name
						
						if (!testName.contains("-test-suite") ||!testName.contains("-")|| 
								! Utilities.checkLowerCase(testName)) {	// Here it will check that the test name mentioned is containing "-test-suite", a hyphen and only lower case.
							// Passing needs "-test-suite" in the name, which already implies the
							// hyphen test, plus Utilities.checkLowerCase; for example
							// "get-user-test-suite" meets the first two, while "getUserSuite" is
							// flagged.
							list.add(ruleInitializer.createIssue(fileName, fileName, "TBD",
									"Test Flow : " + testName +" is not properly named",
									"It should be named like [(Corresponding Flow Name) hyphen separated, all lower case name ] -test-suit. recorrect it",
									"MINOR", "OPEN"));			// Creating Issues as per above Mentioned messages
						}
						

						NodeList testChildNodes = tempRoot.getChildNodes();
						for (int j = 0; j < testChildNodes.getLength(); j++) {
							if (testChildNodes.item(j).getNodeName().equals("#text")) {
								continue;
							}
							Node testChild = testChildNodes.item(j);
							// inside each munit:test has munit:execution, munit:validation or note tag
							if (testChild.getNodeName().equals("munit:validation")) {

								// Only nodes directly under munit:validation are examined, so an
								// assertion wrapped in another element is not checked.
								for(int k = 0;k < testChild.getChildNodes().getLength();k ++) {
									Node childNode = testChild.getChildNodes().item(k);
									if(childNode.getNodeName().equals("munit-tools:assert-that")) {
										// Each pass repeats the same message test and the break
										// stops after the first issue, so one assertion yields at
										// most one issue; the "is" attribute must exist or the
										// lookup throws.
										for (int l = 0; l < childNode.getAttributes().getLength(); l++) {
											String express = childNode.getAttributes().getNamedItem("is").getNodeValue();
											if (childNode.getAttributes().getNamedItem("message") == null ) {
												list.add(ruleInitializer.createIssue(
														fileName +", on Expression : "+express, "munit-tools:assert-that",
														"TBD", "Message tag is not present ",
														"Message tag must be present and the value must not be empty. Add message tag",
														"MINOR", "OPEN"));
												break;
											}
										}
									}
								}

							}
						}
					}
				}
				else {
					logger.error("Null Values on Checking Munit casess");
				}
			}
		} catch (Exception e) {
			logger.error("Error Message on : " +e.getSuppressed());
			e.printStackTrace();
		}
		return list;
	}

}
