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
 * Checks for any configuration blocks present in flows source XML which 
 * is against configuration block as separate XML rule.
 */
public class ConfigurationsInSeparateFileCheck extends Rule {

	/* Array list to hold issues */
	private  List<Issue> issueList = new ArrayList<>();

	/* Logger instance */
	public Logger logger = LoggerFactory.getLogger(ConfigurationsInSeparateFileCheck.class);

	/** Rule Initializer object, responsible for creating Issue object. */
	RuleInitializer ruleInitializer =new RuleInitializer();

	/**
	 * Runs through each mule files present in src/main/mule folder and checks
	 * for any config elements present in it.
	 * @param resources a HashMap of filename and its content
	 * @return {@link java.util.List}&lt{@link Issue}&gt must not be null.
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		// issueList is a field that is never cleared, so repeated process calls on one instance
		// accumulate issues.
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			if (filePath.endsWith(".xml") && filePath.contains(File.separator+"src"+File.separator+"main"+File.separator+"mule"+File.separator)) {
				System.out.println("Found Mule Source File : "+filePath);
				findAnyConfigsPresentInSourceFile(filePath, fileContent);
			}
		}
		// Remove Duplicate Issue
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.info("Return : "+issueList.size()+" Issues @ConfigurationsInSeparateFileCheck");
		return issueList;
	}

	/**
	 * Checks if config elements are present in source XML.
	 *  
	 * @param filePath the xml path as java.lang.String
	 * @param fileContent the xml content as java.lang.String
	 */
	private void findAnyConfigsPresentInSourceFile(String filePath, String fileContent) {
		if (!fileContent.contains("<mule")) {
			return;
		}
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;

		try {
			/* External entities and DTDs are not resolved while parsing */
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		try {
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

		Node muleRootNode = doc.getDocumentElement();

		/*Indicator variable*/
		Boolean configFound=false;	   
		NodeList flowRootNodes = muleRootNode.getChildNodes();	
		String fileName = Utilities.getFileNameFromAbsolutePath(filePath);
		List<String> availableConfigs = new ArrayList<String>();
		int availabeFlows = 0;
		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			if (!flowRootNodes.item(i).getNodeName().equals("#text")) {
				Node flowRootNode = flowRootNodes.item(i);
				String componentName = flowRootNode.getNodeName(); 
				// Any top-level element whose name contains "config" counts, including prefixed
				// ones such as "http:listener-config".
				if(componentName.contains("config")){
					configFound=true;
					availableConfigs.add(componentName);
				}
				// Only direct children of the root are counted; configs or flows nested deeper are
				// ignored.
				if(flowRootNode.getNodeName().equals("flow")|| flowRootNode.getNodeName().equals("sub-flow")){
					availabeFlows = availabeFlows + 1;
				}
			}
		}

		/* Logic checks if there any config elements and flow in given source. If all conditions
		 * satisfy then its a violation of rule.*/
		if(configFound && availableConfigs.size() > 0 && availabeFlows > 0){
			issueList.add(ruleInitializer.createIssue(filePath, "", "TBD",
					"Flow source files contains Configs within the file in ("+fileName+")",
					availableConfigs+" config's should be in separate file", "MAJOR", "OPEN"));
		}
	}
}
