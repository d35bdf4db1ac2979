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
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is used to find logger components that directly follow
 * another logger component
 */
public class SuccessiveLoggersCheck extends Rule {

    public Logger logger = LoggerFactory.getLogger(SuccessiveLoggersCheck.class);
    private List<Issue> issueList = new ArrayList<>();

    /**
     * @constructor to initialize object
     */
    public SuccessiveLoggersCheck() {
        logger.info("Init - SuccessiveLoggersCheck");
    }

    RuleInitializer ruleInitializer = new RuleInitializer();

    /**
     * @param resources HashMap<String, String>
     * @return the issues found
     */
    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        for (Map.Entry<String, String> entry : resources.entrySet()) {

            String filePath = entry.getKey();
            String fileContent = entry.getValue();
            if (filePath.endsWith(".xml")) {
                findSuccessiveLoggersFromXML(filePath, fileContent);
            }
        }
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        return issueList;
    }

    private void findSuccessiveLoggersFromXML(String fileName, String fileContent) {
        if (!fileContent.contains("<mule")) return;

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Keep external entities out of the parsed resources
        try {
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
            // A file that does not parse is skipped
            e.printStackTrace();
            return;
        }
        evaluateRecursively(doc.getDocumentElement(), fileName, fileContent);
    }

    /**
     * This method is used to find logger component between / b/w flow
     *
     * @param node        Node - Node element
     * @param fileName    name of the file
     * @param fileContent content of the document
     */
    public void evaluateRecursively(Node node, String fileName, String fileContent) {

        // The project descriptor mule-project.xml is not checked
        if (Utilities.getFileNameFromAbsolutePath(fileName).equals("mule-project.xml")) return;

        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currentNode = nodeList.item(i);
            // The previous node, passing over the whitespace text between elements; before the
            // first child it is null, which the null check below handles.
            Node previousNode = currentNode.getPreviousSibling();
            while (previousNode != null && previousNode.getNodeType() == Node.TEXT_NODE && previousNode.getNodeValue().trim().isEmpty()) {
                previousNode = previousNode.getPreviousSibling();
            }
            if (currentNode.getNodeName().equalsIgnoreCase("logger")) {
                // A logger is matched when the element before it is also a logger. The second
                // comparison is case-sensitive, unlike the first.
                if (previousNode != null && currentNode.getNodeName().equals(previousNode.getNodeName())) {
                    issueList.add(ruleInitializer.createIssue(fileName, node.getNodeName(), "TBD", "Successive Loggers", "Can they be done in single one", "MINOR", "OPEN"));
                }
            }
        }
        // A second pass descends into every element, so successive loggers are found at any depth
        // and each parent is reported once per pair.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currentNode = nodeList.item(i);
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                evaluateRecursively(currentNode, fileName, fileContent);
            }
        }
    }
}
