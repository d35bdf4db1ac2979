/*
 * Reports a MINOR issue for each sftp:listener or ftp:listener that sits directly in a top-level
 * flow of a Mule XML resource and has no child element whose name contains "reconnect". process
 * hands every ".xml" resource to findListenersWithoutReconnection, which parses it into a DOM and
 * appends any issues to the issueList field. process then drops duplicates and returns that list.
 * Because issueList is a field, issues from earlier calls to process on the same instance stay in
 * it.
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

/**
 * This class is check of reconnecton stratergy for connectors using xml
 */

public class ReconnectionStratergyCheck extends Rule {

    public Logger logger = LoggerFactory.getLogger(ReconnectionStratergyCheck.class);
    /**
     * Written by findListenersWithoutReconnection, then replaced in process by a copy without
     * duplicates.
     */
    private List<Issue> issueList = new ArrayList<>();

    /**
     * @constructor to initialize object
     */

    public ReconnectionStratergyCheck() {
        logger.info("Init - ReconnectionStratergyCheck");
    }

    /**
     * Used only to build the Issue entries added to issueList.
     */
    RuleInitializer ruleInitializer = new RuleInitializer();

    /**
     * @param resources   HashMap<String, String>
     * @return the issues found
     */

    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        // HashMap iteration order is not fixed, so the order in which files add issues can vary
        // between runs.
        for (Map.Entry<String, String> entryMap : resources.entrySet()) {
            String filePath = entryMap.getKey();
            String fileContent = entryMap.getValue();
            // The suffix test is case-sensitive, so a resource ending in ".XML" is not checked.
            if (filePath.endsWith(".xml")) {
                findListenersWithoutReconnection(filePath, fileContent);
            }
        }
        // distinct compares with Issue.equals and keeps the first occurrence of each equal issue.
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        logger.debug("Return " + issueList.size() + " Issues From @ReconnectionStratergyCheck");
        return issueList;
    }

    private void findListenersWithoutReconnection(String filePath, String fileContent) {
        // Set to a new empty list for each listener found, and used only to count matching
        // children.
        List<String> reconnectionMarkers = null;

        // A cheap text test: content without "<mule" is never parsed and yields no issue.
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
            // If the content does not parse, the method returns without adding an issue for this
            // file.
            doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
        } catch (SAXException | IOException e) {
            // A file that does not parse is skipped
            e.printStackTrace();
            return;
        }
        Node root = doc.getDocumentElement();
        NodeList rootChild = root.getChildNodes();
        // Only direct children of the root are visited, and only elements named exactly "flow"
        // pass; sub-flow and other top-level elements are not checked.
        for (int i = 0; i < rootChild.getLength(); i++) {
            if (!rootChild.item(i).getNodeName().equals("#text")) {
                Node tempRoot = rootChild.item(i);
                if (tempRoot.getNodeName().equals("flow")) {
                    NodeList tempChild = tempRoot.getChildNodes();
                    for (int j = 0; j < tempChild.getLength(); j++) {
                        if (!tempChild.item(j).getNodeName().equals("#text")) {
                            Node flowChild = tempChild.item(j);
                            // The listener must be a direct child of the flow, and its name is
                            // compared case-insensitively.
                            if (flowChild.getNodeName().equalsIgnoreCase("sftp:listener") || flowChild.getNodeName().equalsIgnoreCase("ftp:listener")) {
                                reconnectionMarkers = new ArrayList<>();
                                for (int k = 0; k < flowChild.getChildNodes().getLength(); k++) {
                                    Node child = flowChild.getChildNodes().item(k);
                                    // A substring match on the child's name, so a child named
                                    // "reconnection" or "reconnect-forever" counts as a marker.
                                    if (child.getNodeName().contains("reconnect")) {
                                        logger.debug("Found Reconnections inside : " + flowChild.getNodeName());
                                        reconnectionMarkers.add("found");
                                    }
                                }
                                // No marker was found among the listener's children, so one issue
                                // is recorded for this listener.
                                if (reconnectionMarkers.size() <= 0) {
                                    // The remediation text reads the enclosing flow's name
                                    // attribute, so the flow needs one.
                                    issueList.add(ruleInitializer.createIssue(filePath
                                            , root.getNodeName(), "TBD", "Reconnection is not set to " + flowChild.getNodeName(), "Modify the " + flowChild.getNodeName() + " - connector in Flow : " + tempRoot.getAttributes().getNamedItem("name").getNodeValue(), "MINOR", "OPEN"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
