/*
 * Reports Mule database connections that have no pooling set up. process picks configuration files
 * by name, folder and content, and findDatabaseConfigurationsFromXML parses each one. That method
 * walks from the top-level db:config elements down to their connection elements, and
 * findDataPoolingEnableInConfig then decides for each connection whether to raise an issue. Issues
 * gather in the instance field issueList, which is never cleared, so a second process call on the
 * same object also returns the earlier issues.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Rule to check Database connection(whether it has data pooling enable or not)
 */
public class DatabaseConnectionPoolingCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(DatabaseConnectionPoolingCheck.class);
	/**
	 * Every detection appends here, and process then removes entries that are equal under
	 * Issue.equals before returning the list.
	 */
	private List<Issue> issueList = new ArrayList<>();
	/**
	 * This is reset for every connection node, so a marker from one connection never carries over
	 * to the next; it only ever holds the string found.
	 */
	private List<String> poolingProfiles;
	RuleInitializer ruleInitializer = new RuleInitializer();
	
	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// Process each file
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			// A file is examined only when all three tests pass. On Unix,
			// /app/src/main/mule/orders-config.xml containing <mule qualifies, while
			// /app/src/test/mule/orders-config.xml does not.
			if (filePath.endsWith("-config.xml")) {
				if (filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule"
						+ File.separator)) {
					if (fileContent.contains("<mule")) {
						logger.debug("Found Mule Config Source File : " + filePath);
						findDatabaseConfigurationsFromXML(filePath, fileContent);
					}
				}
			}

		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		return issueList;
	}
	
	private void findDatabaseConfigurationsFromXML(String filePath, String fileContent) {

		if (!fileContent.contains("<mule")) {
			return;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

		// Keep external entities and DTDs from being loaded
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e0) {
			e0.printStackTrace();
		}
		try {
			dBuilder = dbFactory.newDocumentBuilder();

		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {
			// A parse failure logs and returns, so one malformed file adds no issues and does not
			// stop the other files.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));

		} catch (SAXException | IOException e) {
			logger.error("Error while Parsing given XML ");
			e.printStackTrace();
			return;
		}
		// A file that does not parse was skipped above
		Node xmlRootNode = doc.getDocumentElement();
		// Only direct children of the root are searched, so a db:config nested deeper is never
		// seen.
		NodeList flowRootNodes = xmlRootNode.getChildNodes();

		for (int i = 0; i < flowRootNodes.getLength(); i++) {

			if (!flowRootNodes.item(i).getNodeName().equals("#text")) {
				Node flowRootNode = flowRootNodes.item(i);

				if (flowRootNode.getNodeName().equals("db:config")) {

					if (flowRootNode.getChildNodes().getLength() > 0) {
						for (int j = 0; j < flowRootNode.getChildNodes().getLength(); j++) {
							if (!flowRootNode.getChildNodes().item(j).getNodeName().equals("text")) {
								Node dbConfigNode = flowRootNode.getChildNodes().item(j);

								// Only these six connection element names are examined, and only
								// when the element has an attribute or a child; an empty
								// <db:oracle-connection/> is passed over.
								if ((dbConfigNode.getNodeName().equals("db:derby-connection")
										|| dbConfigNode.getNodeName().equals("db:data-source-connection")
										|| dbConfigNode.getNodeName().equals("db:mssql-connection")
										|| dbConfigNode.getNodeName().equals("db:generic-connection")
										|| dbConfigNode.getNodeName().equals("db:my-sql-connection")
										|| dbConfigNode.getNodeName().equals("db:oracle-connection"))
										&& (dbConfigNode.getAttributes().getLength() > 0
										|| dbConfigNode.getChildNodes().getLength() > 0)) {

									findDataPoolingEnableInConfig(dbConfigNode, filePath);

								}
							}
						}
					}
				}
			}
		}
	}
	
	private void findDataPoolingEnableInConfig(Node dbConfigNode, String filePath) {
		String fileName = Utilities.getFileNameFromAbsolutePath(filePath);
		poolingProfiles = new ArrayList<>();
		// The pooling search runs only inside this branch. A connection with no attributes at all
		// therefore keeps an empty list and is always reported, even if it has a
		// db:pooling-profile child.
		if(dbConfigNode.getAttributes().getLength() > 0) {
			try {
				// Either a poolingProfile attribute or a db:pooling-profile child counts as
				// pooling. For example, <db:my-sql-connection host="h"><db:pooling-profile
				// maxPoolSize="5"/></db:my-sql-connection> has no such attribute, so its children
				// are scanned; the pooling-profile child adds found and the loop stops.
				if(dbConfigNode.getAttributes().getNamedItem("poolingProfile") == null) {
					
					if(dbConfigNode.getChildNodes().getLength() > 0) {
						for(int i=0; i<dbConfigNode.getChildNodes().getLength();i++) {
							Node poolingNode = dbConfigNode.getChildNodes().item(i);
							if(!poolingNode.getNodeName().equals("#text")) {
								if(poolingNode.getNodeName().equals("db:pooling-profile")) {
									poolingProfiles.add("found");
									break;
								}						
							}						
						}
					}
				}	
				else {
					poolingProfiles.add("found");
				}
			}
			catch(NullPointerException npEx) {
				npEx.printStackTrace();
				
				issueList.add(ruleInitializer.createIssue(fileName, filePath, "TBD", "DataBase Pooling is not configured against :"+dbConfigNode.getAttributes().getNamedItem("name"),
						"Configure Database connector", "MAJOR", "OPEN"));	
			}
			
		}
		// An empty list means neither form was found. The message appends the connection's name
		// attribute node, which string concatenation renders as null when the attribute is absent.
		if(poolingProfiles.size() <= 0 || poolingProfiles.isEmpty()) {	
			issueList.add(ruleInitializer.createIssue(fileName, filePath, "TBD", "DataBase Pooling is not configured against :"+dbConfigNode.getAttributes().getNamedItem("name"),
					"Configure Database connector", "MAJOR", "OPEN"));
		}
		
	}
}
