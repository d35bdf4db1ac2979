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
import java.util.Iterator;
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

/***
 * 
 * Short Description: a flow should handle exceptions
 * Long description: Check if a normal flow has exception strategy to handle all the exceptions raising in the flow 
 * 
 */
public class ExceptionStrategyCheck extends Rule 
{
	
	public Logger logger = LoggerFactory.getLogger(ExceptionStrategyCheck.class);
	private List<Issue> issueList = new ArrayList<Issue>();
	private List<String> unWantedFlows = new ArrayList<String>();
	private List<String> flowNames = new ArrayList<String>();
	private List<String> dbReturnValues;


	public ExceptionStrategyCheck() {
		logger.info("Init - ExceptionStrategyCheck");
	}
	
	RuleInitializer ruleInitializer = new RuleInitializer();
	
	
	/***
	 * This will called from RuleProcessor, and returns list of issue
	 * 
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		
		// The list is rebuilt on every call, but unWantedFlows and issueList are fields that keep
		// growing across calls on the same instance.
		this.dbReturnValues = new ArrayList<>();
		
		// The query returns every attribute value of each flow element that is not the parent of
		// an error-handler, across all parsed files, after a header row.
		ArrayList<ArrayList<String>> dbLists = Utilities.dbw.queryDatabaseToList("select attr_value from attr_table_x "

		+ "where (node_id in (select node_id from node_name_table_x where node_name='flow')) and "

		+ "(node_id not in (select node_id from node_name_table_x where node_id in (select parent_id from node_name_table_x where node_name like '%error-handler') and node_name='flow'))");
		
		
		for (Map.Entry<String, String> entry : resources.entrySet())
		{
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// Only XML under src/main/mule is scanned for the flows' names and sources.
			if ( filePath.endsWith(".xml") && (filePath.contains(File.separator + "src"
					+ File.separator
					+ "main"
					+ File.separator
					+ "mule" + File.separator)))
			{
				// executing method to find all flows
				findNormalFlows(filePath, fileContent);

			}
		}

		// copying the contents from db result to java list
		for (List<String> dbList : dbLists) {
			for(String attrValue : dbList)
			{
				dbReturnValues.add(attrValue);
			}
		}

        // removing flows which are not desired to be processed like scheduler and logAudits etc
		Iterator<String> i = dbReturnValues.iterator();
		while(i.hasNext()) {
		    String value = i.next();
		    
		    // A flow name found in unWantedFlows is dropped here, and so is every value that names no
		    // flow: the header and the flows' other attributes, such as doc:id. Duplicate names from
		    // the query are removed one by one, since each occurrence is checked.
		    if (unWantedFlows.contains(value) || !flowNames.contains(value)) {
		        i.remove();
		    }
		    else
		    {
		    	logger.info("Main Flow : "+ value);
		    }
		}
		
		
		// copying the remaining flows
        List<String> flowsWithoutHandler = new ArrayList<String>();
        flowsWithoutHandler.addAll(dbReturnValues);
        
        logger.debug("Check and remove UnUwanted FLows from list");
		    
		for (int counter = 0; counter < flowsWithoutHandler.size(); counter++) {
		
			issueList.add(ruleInitializer.createIssue(
					flowsWithoutHandler.get(counter),
					"flow",
					"TBD",
					"flow '" + flowsWithoutHandler.get(counter)
							+ "' does not contain exception-stratergy",
						"Use exception- strtergy method to handle exception",
						"MAJOR", "OPEN"));
		}
        
		//removing duplicate copies from list if any
		issueList = issueList.stream()
                .distinct()
                .collect(Collectors.toList());
		
		logger.debug("Return " + issueList.size() + " issues @ExceptionStrategyCheck");
		return issueList;
	}
	

	/***
	 * This will find all the normal flows and find its exception stratery and store all unwanted flows where exception are not requried such as scheduler and logAudit etc.
	 * 
	 * @param filePath
	 * @param fileContent
	 */
	private void findNormalFlows(String filePath, String fileContent) {
		// validate the mule xml file
		if (!fileContent.contains("<mule"))
			return;
		
		// variables to hold DOM parsing data
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;


		// Document builder , parsing the document to find nodes
		try {
			// disable external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// These features stop the parser from loading external entities and DTDs while parsing
			// project XML.
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			// A file that does not parse is skipped
			e.printStackTrace();
			return;
		}

		// variables to hold nodes and attributes and values etc
		Node xmlRootNode = doc.getDocumentElement();
		NodeList flowRootNodes = xmlRootNode.getChildNodes();

		// iterating and getting all content in the xml file

		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			// Whitespace between elements shows up as "#text" nodes, so they are skipped before
			// the element name is checked.
			if(flowRootNodes.item(i).getNodeName().equals("#text"))
				continue;
			else {
				Node flowRootNode = flowRootNodes.item(i);
				if (flowRootNode.getNodeName().equals("flow")) {
					flowNames.add(flowRootNode.getAttributes().getNamedItem("name").getNodeValue());
				}
				// flows not started by a listener and all sub-flows are not checked
				if (flowRootNode.getNodeName().equals("flow") && flowRootNode.getChildNodes().getLength()>0) {
					// The first element child, the first element in document order, is the source
					Node firstElement = ((Element) flowRootNode).getElementsByTagName("*").item(0);
					String listenerNodeName = firstElement == null ? "" : firstElement.getNodeName();
					if(!listenerNodeName.contains("listener")) {
						unWantedFlows.add(
								flowRootNode.getAttributes()
								.getNamedItem("name").getNodeValue());
					}
				}
				// Every non-empty sub-flow is excluded, whatever its first child is.
				if (flowRootNode.getNodeName().equals("sub-flow") && flowRootNode.getChildNodes().getLength()>0) {
					unWantedFlows.add(
							flowRootNode.getAttributes()
							.getNamedItem("name").getNodeValue());
				}
			}
		}
	}
}
