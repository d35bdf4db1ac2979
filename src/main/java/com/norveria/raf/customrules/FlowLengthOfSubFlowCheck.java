package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * Short description : a flow has to many components in it
 * Long description : Check the length of sub-flow is acceptable or not
 * 
 */

public class FlowLengthOfSubFlowCheck extends Rule
{

	public Logger logger = LoggerFactory.getLogger(FlowLengthOfSubFlowCheck.class);
	private List<Issue> issueList = new ArrayList<Issue>();

	public FlowLengthOfSubFlowCheck()
	{

		logger.info("Init-FlowLengthOfSubFlowCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	/***
	 * This will process on every resource XML files read from Raf and check for
	 * Sub-Flow length at each file, if exceeds threshold , then it will generate
	 * minor issue
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources)
	{

		for (Map.Entry<String, String> entry : resources.entrySet())
		{
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			// Every XML file is scanned here, not only those under src/main/mule.
			if (filePath.endsWith(".xml"))
			{

				// executing method to find content length and pass file path along with content for more data
				findContentLength(filePath, fileContent);

			}
		}

		// removing duplicated issues if any
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return Issues @FlowLengthOfSubFlowCheck");
		return issueList;
	}

	/***
	 * This find the sub-flow lengths and compare with threshold and return result
	 * 
	 * @param filePath
	 * @param fileContent
	 */
	private void findContentLength(String filePath, String fileContent)
	{
		// validate the mule xml file
		if (!fileContent.contains("<mule"))
			return;

		// variables to hold DOM parsing data
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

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
			logger.error("Error while creating DocBuilder");
			e1.printStackTrace();
		}
		try
		{
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		}
		catch (SAXException | IOException e)
		{
			logger.error("Error while crearing Document");
			e.printStackTrace();
			return;
		}

		// The check runs once per file, against its longest sub-flow.
		int subFlowsLength = 0;
		int longestSubFlowLength = 0;

		// iterating and getting all content in the xml file

		Node flowRoot = doc.getDocumentElement();
		for (int i = 0; i < (flowRoot.getChildNodes().getLength()); i++)
		{
			if (flowRoot.getChildNodes().item(i).getNodeName().equals("sub-flow"))
			{

				{
					Node subFlow = flowRoot.getChildNodes().item(i);
					subFlowsLength = subFlow.getChildNodes().getLength();

					int counter = 0;
					for (int j = 0; j < subFlowsLength; j++)
					{
						// Whitespace text nodes are counted and subtracted, so the length is the
						// number of non-text children; comments still count. Example: 7 children,
						// 3 of them text, gives 4.
						if (subFlow.getChildNodes().item(j).getNodeName().equals("#text")) 
						{
							++counter;
						}
					}

					subFlowsLength = subFlowsLength - counter;
					longestSubFlowLength = Math.max(longestSubFlowLength, subFlowsLength);
				}

			}
		}

		int subFLowsFixedLength = 0;

		// The threshold is read again for each file; if the resource is missing, load(null) throws
		// a NullPointerException rather than an IOException.
		try (InputStream input = this.getClass().getClassLoader().getResourceAsStream("application.properties"))
		{

			Properties properties = new Properties();

			// load a properties file
			properties.load(input);

			// get the property value
			String subFLowComponentsLength = properties.getProperty("subflow.components.length");

			// Spaces are removed before parsing, so " 10 " gives 10; a missing key throws on
			// replaceAll, and a value that is not a number throws NumberFormatException.
			subFLowComponentsLength = subFLowComponentsLength.replaceAll(" ", "");
			subFLowsFixedLength = Integer.parseInt(subFLowComponentsLength);

		}
		catch (IOException ex)
		{
			logger.error("Error while fetchinig properties information");
			ex.printStackTrace();
		}

		// check and compare with actual threshold given in property and store issue in arraylists
		if (longestSubFlowLength > subFLowsFixedLength)
			issueList.add(ruleInitializer.createIssue(
					filePath,
					"flow",
					"TBD",
					"Long Sub-Flow length,Sub-Flow length is more than " + subFLowsFixedLength + " components",
					"minimize longer flow with subflows ",
					"MINOR", "OPEN"));
	}
}
