/*
 * Reports every attribute whose value is the empty string in Mule XML files. process passes each
 * .xml resource to findEmptyAttributes, which skips content without <mule, parses the text and
 * starts evaluateRecursively at the root element. That method checks the current element's
 * attributes and then recurses into each child element, so the whole tree is covered depth-first.
 * Issues gather in the instance field issueList, which is never cleared, and process removes
 * duplicates before returning it.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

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
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EmptyAttributesCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(EmptyAttributesCheck.class);

	private List<Issue> issueList = new ArrayList<>();

	public EmptyAttributesCheck() {

		logger.info("Init - EmptyAttributesCheck");
	}
	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// Process each file
			String filePath = entry.getKey();
			String fileContent = entry.getValue();


			if (filePath.endsWith(".xml")) {

				findEmptyAttributes(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());

		return issueList;
	}

	private void findEmptyAttributes(String fileName, String fileContent) {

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
			// A parse error prints a stack trace and returns, so the file gets no issues.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			return;
		}

		// A file that does not parse was skipped above
		evaluateRecursively(doc.getDocumentElement(),fileName,fileContent);
		
		
	}
	public void evaluateRecursively(Node n, String fileName, String fileContent) {

		// The project descriptor mule-project.xml is not checked
		if(Utilities.getFileNameFromAbsolutePath(fileName).equals("mule-project.xml")) {
			// The test repeats at every element, but for that file it returns at the root, so
			// nothing below it is visited.
			return;
		}
		NamedNodeMap attributes = n.getAttributes();

		int numAttrs = attributes.getLength();
		for (int i = 0; i < numAttrs; i++) {
			Attr attr = (Attr) n.getAttributes().item(i);
			String attrName = attr.getNodeName();
			String attrValue = attr.getNodeValue();
			// Only a truly empty value counts: name="" is reported, while name=" " has length one
			// and passes. For example, <flow name=""> adds an issue whose second field is the tag
			// name flow and whose message ends with [name]= followed by nothing.
			if(attrValue.equals("") || attrValue.length()==0)
				issueList.add(ruleInitializer.createIssue(fileName, n.getNodeName(), "TBD", "Empty/Unset Attributes \t" + "[" + attrName + "]="
						+ attrValue, "Check if the value was not configured", "MINOR", "OPEN"));
			
		}

		NodeList list = n.getChildNodes();

		for(int i = 0; i < list.getLength(); i++) {
			Node childNode = list.item(i);

			// Text, comment and other non-element children are skipped, and the recursion depth
			// equals the element nesting depth.
			if(childNode.getNodeType() == Node.ELEMENT_NODE) {
				evaluateRecursively(childNode, fileName, fileContent);
			}
		}
	}

}
