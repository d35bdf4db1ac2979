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
 * Descriptions : reports top-level flows and sub-flows whose name contains "example" or "sample"
 * (ignoring case), i.e. example code left in the integration
 * 
 */
public class IntegrationExampleCheck extends Rule
{

	public Logger logger = LoggerFactory.getLogger(IntegrationExampleCheck.class);
	
	private List<Issue> issueList = new ArrayList<Issue>();

	/***
	 * Basic constructor to initialize log message file name
	 */
	public IntegrationExampleCheck() {
		
		logger.info("Init - IntegrationExampleCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	
	/***
	 * This function invokes automatically when a rule processor executes
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		
		// Paths must contain the platform separator to match, so a key with no separator before
		// "src" is skipped.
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
				// validating the flow names of the file
				findExampleFlows(filePath, fileContent);
			}
		}
		
		//removing duplicates
		issueList = issueList.stream()
				.distinct()
				.collect(Collectors.toList());
		
		logger.debug("Return " + issueList.size() + " Issues From @IntegrationExampleCheck");
		return issueList;
	}


	/***
	 * Reports each top-level flow or sub-flow of the file whose name looks like example code
	 * 
	 * @param filePath
	 * @param fileContent
	 */
	private void findExampleFlows(String filePath, String fileContent) {
		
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
		}

		// a file that does not parse yields no issues
		if (doc == null)
			return;

		Node root = doc.getDocumentElement(); 

		NodeList rootChild  = root.getChildNodes();

		for(int i = 0; i < rootChild.getLength(); i++) 
		{
			// Comment nodes ("#comment") reach the else branch but fail the flow and sub-flow name
			// test.
			if (rootChild.item(i).getNodeName().equals("#text")) {
				continue;
			} 
			else 
			{
				Node tempRoot = rootChild.item(i);
				// Only direct children of the root are checked, and a flow or sub-flow without a
				// name attribute is skipped.
				if((tempRoot.getNodeName().equals("flow") || tempRoot.getNodeName().equals("sub-flow"))
						&& tempRoot.getAttributes().getNamedItem("name") != null)
				{
					String flowName = tempRoot.getAttributes().getNamedItem("name").getNodeValue();
					// Substring match on the lower-cased name, e.g. "Get-Samples-Flow" becomes
					// "get-samples-flow" and matches, and so does "counterexample-flow".
					String lowerFlowName = flowName.toLowerCase();
					if(lowerFlowName.contains("example") || lowerFlowName.contains("sample"))
					{
						// The issue keeps the name in its original case.
						issueList.add(ruleInitializer.createIssue(
								filePath,
								flowName,
								"TBD",
								"Example code found : " + tempRoot.getNodeName() + " '" + flowName + "' looks like example or sample code",
								"Remove the example / sample " + tempRoot.getNodeName() + " '" + flowName + "' from the integration",
								"MINOR", "OPEN"));
					}
				}
			}
		}
	}
}
