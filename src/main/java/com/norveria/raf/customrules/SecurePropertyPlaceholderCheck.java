/*
 * Reports one project-wide MINOR issue when no XML resource, apart from mule-project.xml, contains
 * a secure-properties:config element. process passes each ".xml" resource to
 * findSecurePropertyPlaceholderInXML, which parses it and calls evaluateRecursively on the root
 * element. The walk sets isSecurePropertyPlaceholderImplemented on the first match, and process
 * stops looking at further files once that flag is true. The flag and the issue list are fields
 * and are never reset in this class, so a later call to process on the same instance starts from
 * the earlier result.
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is for Secure Property Placeholder Check from XML
 */
public class SecurePropertyPlaceholderCheck extends Rule {

    public Logger logger = LoggerFactory.getLogger(SecurePropertyPlaceholderCheck.class);
    /**
     * Holds at most the single missing-placeholder issue, since that issue is the only one this
     * class adds.
     */
    private List<Issue> securePropertyPlaceholderIssue = new ArrayList<>();
    /**
     * Set to true by evaluateRecursively on the first match, and read by process both to stop
     * scanning and to decide whether to report.
     */
    private boolean isSecurePropertyPlaceholderImplemented = false;

    /**
     * @constructor to initialize object
     */

    public SecurePropertyPlaceholderCheck() {
        logger.info("Init - SecurePropertyPlaceholderCheck");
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
                findSecurePropertyPlaceholderInXML(filePath, fileContent);
            }
            // Once a match is found, the remaining resources are not parsed.
            if (isSecurePropertyPlaceholderImplemented) break;
        }
        // Also true when resources is empty or holds no parseable Mule XML, so those cases produce
        // the issue.
        if (!isSecurePropertyPlaceholderImplemented) {

            // "All_project_files" stands in the path argument because the issue concerns the whole
            // project, not one file.
            securePropertyPlaceholderIssue.add(ruleInitializer.createIssue("All_project_files", "", "TBD", "Secure Property Placeholder is not implemeted", "Implement Secure Property Placeholder", "MINOR", "OPEN"));
        }
        securePropertyPlaceholderIssue = securePropertyPlaceholderIssue.stream().distinct().collect(Collectors.toList());
        return securePropertyPlaceholderIssue;
    }

    private void findSecurePropertyPlaceholderInXML(String fileName, String fileContent) {
        // Content without "<mule" is not parsed and cannot set the flag.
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
            // A parse failure skips this file and leaves the flag unchanged.
            doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
        } catch (SAXException | IOException e) {
            // A file that does not parse is skipped
            e.printStackTrace();
            return;
        }
        evaluateRecursively(doc.getDocumentElement(), fileName, fileContent);
    }

    /**
     * This method searches the element tree for a secure-properties:config element
     *
     * @param node        Node
     * @param fileName    name of the file
     * @param fileContent content of the document
     */
    public void evaluateRecursively(Node node, String fileName, String fileContent) {
        // The project descriptor mule-project.xml is not checked
        if (Utilities.getFileNameFromAbsolutePath(fileName).equals("mule-project.xml")) return;

        // The test compares the qualified name exactly as written, so the element must use the
        // "secure-properties" prefix.
        if (node.getNodeName().equals("secure-properties:config")) {
            isSecurePropertyPlaceholderImplemented = true;
            return;
        }
        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currentNode = nodeList.item(i);
            // Only element children are walked, and the walk stops descending once the flag is
            // set.
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                if (!isSecurePropertyPlaceholderImplemented) evaluateRecursively(currentNode, fileName, fileContent);
            }
        }
    }
}
