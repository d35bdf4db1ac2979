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
 *  	TransferTheResponseWithoutTransformationCheck reports an http:request, directly under a flow
 *  	or sub-flow, that is not followed by an ee:transform: the response is passed on as it came.
 */


public class TransferTheResponseWithoutTransformationCheck extends Rule {

	private List<Issue> issueList = new ArrayList<>();
	public Logger logger = LoggerFactory.getLogger(TransferTheResponseWithoutTransformationCheck.class);
	
	public TransferTheResponseWithoutTransformationCheck() {
		logger.info("Init - TransferTheResponseWithoutTransformationCheck");
	}

	// initialize the rule
	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// iterate over all the resources(files)
		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			// Only XML files under src/main/mule are checked
			if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
				// The separator before src means the path needs a folder above src, so a relative
				// path that begins with src/ is not checked.
				findResponseWithoutTransformation(filePath, fileContent);
			}
			
		}

		// remove duplicate issues
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		
		logger.info("Return " + issueList.size() + " Issues @TransferTheResponseWithoutTransformationCheck");
		return issueList;

	}

	/** Find http:request not followed by ee:transform **/

	private void findResponseWithoutTransformation(String fileName, String fileContent) {
		// Files whose text holds no "<mule" are skipped without being parsed.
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
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {

			e.printStackTrace();
		}
		// a file that could not be parsed is skipped
		if (doc == null) {
			return;
		}

		// Only children of the root element are walked, so a flow nested deeper is never checked.
		// Node names are compared as written, prefix included.
		Node root = doc.getDocumentElement();
		NodeList rootChild = root.getChildNodes();
		// Only http:request processors that are direct children of top-level flows and sub-flows are checked.
		for (int i = 0; i < rootChild.getLength(); i++) {
			if (!rootChild.item(i).getNodeName().equals("#text")) {
				Node tempRoot = rootChild.item(i);
				if (tempRoot.getNodeName().equals("flow") || tempRoot.getNodeName().equals("sub-flow")) {
					Node nameAttribute = tempRoot.getAttributes().getNamedItem("name");
					// A flow without a name attribute is reported with an empty flow name.
					String flowName = nameAttribute != null ? nameAttribute.getNodeValue() : "";
					NodeList tempChild = tempRoot.getChildNodes();
					for (int j = 0; j < tempChild.getLength(); j++) {
						if (!tempChild.item(j).getNodeName().equals("#text")) {
							Node flowChild = tempChild.item(j);
							if (flowChild.getNodeName().equals("http:request")) {
								// look for an ee:transform among the later siblings, whatever
								// text or comment nodes lie between them
								boolean transformed = false;
								// Any later sibling counts, not only the next one, so request,
								// logger, transform is not reported. A transform inside a nested
								// scope such as a choice is no sibling and does not count.
								for (Node sibling = flowChild.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
									if (sibling.getNodeName().equals("ee:transform")) {
										transformed = true;
										break;
									}
								}
								// Two untransformed requests in one flow give equal issues, which
								// the distinct step in process folds into one.
								if (!transformed) {
									issueList.add(ruleInitializer.createIssue(fileName, flowName, "TBD",
											"Response of 'http:request' in '" + flowName + "' is passed on without transformation",
											"Add an ee:transform after the http:request in " + flowName + " to map the response",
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
