/*
 * Reports a flow in which an async scope directly contains another async scope. process hands each
 * .xml file to findAsyncInsideAsync, which parses it and examines only the first flow among the
 * root's children. For each async among that flow's direct children, its own direct children are
 * compared with async, ignoring case. At most one issue is added per file, and duplicates are
 * removed by Issue equality before returning.
 */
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

public class AsyncInsideAsyncCheck extends Rule{
	
	public Logger logger = LoggerFactory.getLogger(AsyncInsideAsyncCheck.class);
	
	public AsyncInsideAsyncCheck() {
		logger.info("Init - AsyncInsideAsyncCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();
	private List<Issue> issueList = new ArrayList<>();
	/**
	 * Holds a "Yes" for each async found inside an async of the flow being checked; it is cleared
	 * for each flow.
	 */
	private List<String> nestedAsyncMarkers = new ArrayList<>(); 
	
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		
		for (Map.Entry<String, String> entryMap : resources.entrySet()) {
			String filePath = entryMap.getKey();
			String fileContent = entryMap.getValue();
			if(filePath.endsWith(".xml")) {
				findAsyncInsideAsync(filePath,fileContent);
			}
		}
		
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		
		return issueList;
	}

	//******	Find async scopes nested inside async scopes, first flow only 	******//
	private void findAsyncInsideAsync(String filePath,String fileContent) {
		
		if(!fileContent.contains("<mule")) {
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
			doc = dBuilder.parse(new InputSource( new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			return;
		}
		
		Node root = doc.getDocumentElement();
		NodeList rootChild = root.getChildNodes();
		for (int i=0; i< rootChild.getLength(); i++) {
			if (!rootChild.item(i).getNodeName().equals("#text")) {
				Node tempRoot = rootChild.item(i);
				if (tempRoot.getNodeName().equals("flow")) {
					// Clearing here keeps markers from an earlier file out of this flow's result.
					nestedAsyncMarkers.clear();
					NodeList tempChild = tempRoot.getChildNodes();
					for (int j=0; j< tempChild.getLength(); j++) {
						if (!tempChild.item(j).getNodeName().equals("#text")) {
							Node flowChild = tempChild.item(j);
							if (flowChild.getNodeName().equalsIgnoreCase("async")) {
								// Only direct children are compared, so an async reached through
								// another element, such as a choice inside the outer async, is not
								// found.
								for (int k = 0; k < flowChild.getChildNodes().getLength(); k++) {
									Node child = flowChild.getChildNodes().item(k);
									if (child.getNodeName().equalsIgnoreCase("async")) {
										System.out.println("Found Async inside Async");
										
										nestedAsyncMarkers.add("Yes");
									}
								}
							}
						}
					}
					// Several nested asyncs in one flow still produce a single issue, and the
					// flow's name attribute is placed in its message.
					if(nestedAsyncMarkers.contains("Yes")) {
						issueList.add(ruleInitializer.createIssue(filePath, root.getNodeName(), "TBD", "Async inside Async is Present "
								, "Change the Flow : "+tempRoot.getAttributes().getNamedItem("name").getNodeValue(), "MAJOR", "OPEN"));
					}
					// Returning here ends the file after its first flow, so later flows in the
					// same file are never checked.
					return;
				}
			}
		}		
	}
}
