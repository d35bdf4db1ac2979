/*
 * Flags flow-ref elements whose doc:name is missing or differs, ignoring case, from their name
 * attribute. process passes each XML file under src/main/mule to checkFlowRefNames, which parses
 * it and looks only at flow-refs that are direct children of a top-level flow or sub-flow. A
 * mismatch is skipped when the referenced name contains "log-" or "audit-", but a missing doc:name
 * is reported for every flow-ref. Issues gather in a field and are deduplicated by Issue equality
 * before return.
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/***
 * 
 * Descriptions : the doc:name of a flow-ref should match the name of the referenced flow
 * 
 */
public class FlowRefNameCheck extends Rule
{

	public Logger logger = LoggerFactory.getLogger(FlowRefNameCheck.class);
	
	private List<Issue> issueList = new ArrayList<Issue>();

	/***
	 * Basic constructor to initialize log message file name
	 */
	public FlowRefNameCheck() {
		
		logger.info("Init - FlowRefNameCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	
	/***
	 * This function invokes automatically when a rule processor executes
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		
		// The resources map is a HashMap, so files, and the issues they raise, come in no fixed
		// order.
		for (Map.Entry<String, String> entryMap : resources.entrySet())
		{
			String filePath = entryMap.getKey();
			String fileContent = entryMap.getValue();
			
			// this if condition is for considering only mule source files only
			if (filePath.endsWith(".xml") && (filePath.contains(File.separator + "src"
					+ File.separator
					+ "main"
					+ File.separator
					+ "mule" + File.separator)))
			{
				// validating the flow-refs of the file
				checkFlowRefNames(filePath, fileContent);
			}
		}
		
		//removing duplicates
		issueList = issueList.stream()
                .distinct()
                .collect(Collectors.toList());
		
		logger.debug("Return " + issueList.size() + " Issues From @FlowRefNameCheck");
		return issueList;
	}


	/***
	 * This function is basic function which does validations of flow-ref name and doc:name attribute and its corresponding name matched with flow names in xml
	 * 
	 * @param filePath
	 * @param fileContent
	 */
	private void checkFlowRefNames(String filePath, String fileContent) {
		
		// validating the mule file
		if (!fileContent.contains("<mule"))
			return;

		// declaring variables for DOM parsing
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

		// creating document and parsing content
		try {
			// disable external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			return;
		}


		Node root = doc.getDocumentElement(); 

		NodeList rootChild  = root.getChildNodes();

		for(int i = 0; i < rootChild.getLength(); i++) 
		{
			// Whitespace between elements is skipped here; comment nodes reach the else branch but
			// match neither flow nor sub-flow.
			if (rootChild.item(i).getNodeName().equals("#text")) {
				continue;
			} 
			else 
			{
				Node tempRoot = rootChild.item(i);
				// Only top-level flows and sub-flows are checked; any other element of the root is
				// passed over.
				if(tempRoot.getNodeName().equals("flow") || tempRoot.getNodeName().equals("sub-flow"))
				{
					NodeList tempChild = tempRoot.getChildNodes();
					// Only direct children of the flow are examined, so a flow-ref inside a nested
					// block such as a choice is never checked.
					for(int j = 0; j < tempChild.getLength(); j++) 
					{
						if (tempChild.item(j).getNodeName().equals("#text")) 
						{
							continue;
						} 
						else 
						{
							Node flowChild = tempChild.item(j);
							// The element name is compared ignoring case, so a Flow-Ref element is
							// checked too.
							if(flowChild.getNodeName().equalsIgnoreCase("flow-ref"))
							{
								String flowRefName = flowChild.getAttributes().getNamedItem("name").getNodeValue();
								// The attribute is looked up by its literal qualified name, so a
								// doc:name written with another prefix counts as missing.
								if(flowChild.getAttributes().getNamedItem("doc:name") == null)
								{
									// The issue carries the root element name, for example mule,
									// as its second field, and the enclosing flow's name appears
									// only in the suggestion text.
									issueList.add(ruleInitializer.createIssue(
											filePath,
											root.getNodeName(),
											"TBD",
											"No 'doc:name' attribute found for flow-ref: '" + flowRefName + "'",
											"Add the 'doc:name' for '" + flowRefName + "' flow-ref in : " + tempRoot.getAttributes().getNamedItem("name").getNodeValue() + " Flow which should be same as flow-ref name",
											"MINOR", "OPEN"));
								}
								else
								{
									String flowRefDocName = flowChild.getAttributes().getNamedItem("doc:name").getNodeValue();			
									// For example, name getOrder with doc:name GetOrder matches
									// ignoring case and raises nothing, while doc:name Get Order
									// does not match and goes on to the exemption test.
									if(!flowRefName.equalsIgnoreCase(flowRefDocName))
									{
										// The exemption is a substring test on the referenced
										// name, so common-log-flow is skipped too; it applies only
										// to mismatches, not to a missing doc:name.
										if(flowRefName.contains("log-") ||flowRefName.contains("audit-"))
										{
											logger.debug("Found Logging / Auditing flow Ref's");
										}
										else
										{
											// The message names the doc:name value rather than the
											// referenced flow, and the suggestion adds the
											// enclosing flow's name.
											issueList.add(ruleInitializer.createIssue(
													filePath,
													root.getNodeName(),
													"TBD",
													"Flow Ref name : " + flowRefDocName + " is not matched with referenced flow Name",
													"Modify the " + flowRefDocName + " - Flow_Ref connector in : " + tempRoot.getAttributes().getNamedItem("name").getNodeValue() + " Flow",
													"MINOR", "OPEN"));
										}
									}
								}
							}
						}						
					}
				}
			}
		}
	}
}
