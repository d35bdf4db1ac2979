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
 * Checks for long posing flows, if flow contains more
 * than processor then its defined threshhold value
 * then its voilation of rule.
 */
public class ContentLengthCheck extends Rule {

	/* Logger instance */
	public Logger logger = LoggerFactory.getLogger(ContentLengthCheck.class);

	/** Rule Initializer object, responsible for creating Issue object. */
	RuleInitializer ruleInitializer = new RuleInitializer();

	/**
	 * Constrcutor method for {@link ContentLengthCheck} rule.
	 */
	public ContentLengthCheck(){
		logger.info("Init - ContentLengthCheck ");
	}

	/* An array list which holds issue's */
	private List<Issue> issueList = new ArrayList<>();

	/**
	 * Runs through each mule files present and checks for any long posing flows
	 * if its definded number of processor is more in it.
	 * @param resources a HashMap of filename and its content
	 * @return {@link java.util.List}&lt{@link Issue}&gt must not be null.
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			// Unlike the other rules, every XML file is checked regardless of directory.
			if (filePath.endsWith(".xml")) {
				findContentLength(filePath, fileContent);
			}
		}
		issueList = issueList.stream().distinct().collect(Collectors.toList());

		return issueList;
	}

	/**
	 * Finds the longer flows.
	 * 
	 * @param fileName the xml path as java.lang.String
	 * @param fileContent the xml content as java.lang.String
	 */
	private void findContentLength(String fileName, String fileContent) {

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
			logger.error("Error in Parsing XML : "+e1.getCause());
			e1.printStackTrace();
		}
		try {
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			logger.error("Error in Parsing XML :"+e.getCause());
			e.printStackTrace();
			return;
		}

		int flowLength =0;
		int longestFlowLength = 0;
		Node root=doc.getDocumentElement();

		// Only top-level "flow" elements are measured; sub-flows are not.
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			if(root.getChildNodes().item(i).getNodeName().equals("flow")){
				Node flowNode=root.getChildNodes().item(i);
				flowLength=flowNode.getChildNodes().getLength();

				/*Node list containes whitespecaes also as text nodes, so removing that */
				int counter=0;
				for (int j = 0; j < flowLength; j++) {
					if(flowNode.getChildNodes().item(j).getNodeName().equals("#text")){
						counter++;
					}
				}
				// Only "#text" nodes are subtracted, so comments count as components: 7 child
				// nodes with 4 whitespace texts give 3.
				flowLength=flowLength-counter;
				// The file is measured by its longest flow
				longestFlowLength = Math.max(longestFlowLength, flowLength);

			}
		}

		int flowFixedLength = 0;

		// The limit is read from the classpath on every file. If the resource is missing, input is
		// null and load throws; if the key is missing, parseInt throws NumberFormatException,
		// which is not caught here.
		try (InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties")) {
			Properties properties = new Properties();
			properties.load(input);
			flowFixedLength = Integer.parseInt(properties.getProperty("flow.content.legth"));
		}
		catch (IOException ex) {
			logger.error("Error while fetchinig properties information");
			ex.printStackTrace();
		}

		// The check is strictly greater, so a flow of exactly the limit passes. If the file has no
		// flow, the length stays 0 and no issue is raised.
		if(longestFlowLength >flowFixedLength){
			issueList.add(ruleInitializer.createIssue(fileName, "flow", "TBD","Long Flow Length, Flow length is more than "+flowFixedLength+" components"," Minimize longer flow with subflows", "MINOR", "OPEN"));
		}
	}
}
