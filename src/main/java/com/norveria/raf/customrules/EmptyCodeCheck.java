/*
 * Reports Mule XML files whose root element has no element inside it. process sends each .xml
 * resource to findEmptyMuleFile, which skips content without <mule, parses the rest and counts the
 * elements below the root. Issues gather in the instance field issueList, which is never cleared
 * between calls, and duplicates are removed before the list is returned.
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
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Rule to check flow contents.
 */
public class EmptyCodeCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(EmptyCodeCheck.class);

	private List<Issue> issueList = new ArrayList<>();

	public EmptyCodeCheck() {

		logger.info("Init - EmptyCodeCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// Process each file
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			
			if (filePath.endsWith(".xml")) {
				findEmptyMuleFile(filePath, fileContent);
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());

		return issueList;
	}

	private void findEmptyMuleFile(String fileName, String fileContent) {

		// Only the substring is tested, so the root element need not be mule for the file to be
		// parsed and counted.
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
			// A file that fails to parse prints a stack trace and is not reported as empty.
			doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			return;
		}

		// A file that does not parse was skipped above
		Element rootElement = doc.getDocumentElement();

		// Only element children count, so whitespace and comments do not.
		int elementCount = rootElement.getElementsByTagName("*").getLength();

		// The count covers all descendants but not the root itself. <mule></mule> gives 0 and is
		// reported, while <mule><flow name="f"/></mule> gives 1 and is not.
		if (elementCount < 1) {
			// This issue's second field is the fixed text flow, and its last field is NORMAL
			// rather than the OPEN used by the other rules.
			issueList.add(ruleInitializer.createIssue(fileName, "flow", "TBD", "empty file",
					"Each mule file must have some configuration/flow component, Add components in flows", "MINOR", "NORMAL"));
		}
	}
}
