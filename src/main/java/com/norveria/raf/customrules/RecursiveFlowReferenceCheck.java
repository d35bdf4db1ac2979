/*
 * Finds flows and sub-flows in Mule source XML that contain a flow-ref naming the flow itself, and
 * also reports flow names that Utilities.isValidFlowName rejects. process sends each ".xml" file
 * under src/main/mule to findRecursiveFlowReferenc, which parses the file and visits each
 * top-level flow or sub-flow. checkFlowReferenceComponent walks that flow's element tree depth
 * first and records a self-reference in a map, and each map entry becomes one MAJOR issue. Only
 * direct self-references are found: a flow-ref to another flow is not followed, so a flow a
 * calling b calling a gives no issue.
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
 * This class is check for Recursive Flow Reference
 */

public class RecursiveFlowReferenceCheck extends Rule {

    public Logger logger = LoggerFactory.getLogger(RecursiveFlowReferenceCheck.class);
    private List<Issue> issueList = new ArrayList<>();
    /**
     * Replaced with a new map for every flow visited. Its key is always the current flow name, so
     * it holds at most one entry.
     */
    private Map<String, String> recursiveReferences;

    /**
     * @constructor to initialize an object
     */
    public RecursiveFlowReferenceCheck() {
        logger.info("Init - RecursiveFlowReferenceCheck");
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
            // The path must contain separator, src, separator, main, separator, mule, separator,
            // for example "/proj/src/main/mule/app.xml" on a system using "/". Building it from
            // File.separator matches the running platform's separator.
            if (filePath.endsWith(".xml") && filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
                // Written to standard output, not to the logger.
                System.out.println("Found Mule Source File : " + filePath);
                findRecursiveFlowReferenc(filePath, fileContent);
            }
        }
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        logger.debug("Return " + issueList.size() + " issues @RecursiveFlowReferenceCheck");
        return issueList;
    }

    private void findRecursiveFlowReferenc(String filePath, String fileContent) {
        // Content without "<mule" is skipped before any parsing.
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
            // A parse failure ends the method for this file with no issue recorded.
            doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
        } catch (SAXException | IOException e) {
            // A file that does not parse is skipped
            e.printStackTrace();
            return;
        }
        Node muleRootNode = doc.getDocumentElement();

        NodeList flowRootNodes = muleRootNode.getChildNodes();
        for (int i = 0; i < flowRootNodes.getLength(); i++) {
            if (!flowRootNodes.item(i).getNodeName().equals("#text")) {
                Node flowRootNode = flowRootNodes.item(i);
                // Both names must match exactly. Elements such as error handlers or configs at the
                // top level are ignored.
                if (flowRootNode.getNodeName().equals("flow") || flowRootNode.getNodeName().equals("sub-flow")) {
                    recursiveReferences = new HashMap<String, String>();
                    // Every flow and sub-flow is expected to carry a name attribute.
                    String flowName = flowRootNode.getAttributes().getNamedItem("name").getNodeValue();

                    // A rejected name gives a MINOR naming issue, and the self-reference walk is
                    // skipped for that flow.
                    if (Utilities.isValidFlowName(flowName)) {
                        NodeList flowComponents = flowRootNode.getChildNodes();

                        // The returned map is the same object that was passed in, filled in place.
                        recursiveReferences = checkFlowReferenceComponent(recursiveReferences, flowName, flowComponents);

                        if (recursiveReferences != null && recursiveReferences.size() > 0) {
                            for (Map.Entry<String, String> entry : recursiveReferences.entrySet()) {
                                String referringFlowName= entry.getKey();
                                String flowRefName = entry.getValue();

                                // Key and flow name are the same value here, so both parts of the
                                // message name the current flow.
                                issueList.add(ruleInitializer.createIssue(filePath, flowName, "TBD", " Found Recursive Flow-Ref '" + flowRefName + "' in '" + referringFlowName + "'. ", " Recursive Flow-Ref is not allowed. Change / Modify '" + referringFlowName + "' flow. ", "MAJOR", "OPEN"));
                            }
                        }
                    } else {
                        logger.error("Error in Mule Flow Name");
                        // The component argument is left empty for naming issues.
                        issueList.add(ruleInitializer.createIssue(filePath, "", "TBD", flowName + " is not a proper flow name", " Change the flow name 'with hyphen separated, lowercase words'", "MINOR", "OPEN"));
                    }
                }
            }
        }
    }

    /**
     * This method is recursive method to flow reference names
     *
     * @param map            Map - having flow name and flow ref name used inside that flow
     * @param flowName       name of the flow
     * @param flowComponents list of all Node Elements
     * @return <Map> - having flow name and flow ref name used inside that flow
     */

    private Map<String, String> checkFlowReferenceComponent(Map<String, String> map, String flowName, NodeList flowComponents) {
        // An empty node list returns the map unchanged.
        if (flowComponents.getLength() > 0 && flowComponents != null) {
            for (int i = 0; i < flowComponents.getLength(); i++) {
                if (!(flowComponents.item(i).getNodeName().equals("#text"))) {
                    Node flowComponent = flowComponents.item(i);
                    // A flow-ref's own children are not searched. Any other element with children
                    // is searched, so a flow-ref nested inside a choice or try is still found.
                    // Example: flow "a" holding choice, then when, then flow-ref name="a"
                    // doc:name="Call A" yields the map {a=Call A}.
                    if (flowComponent.getNodeName().equals("flow-ref")) {
                        if ((flowComponent.getAttributes().getNamedItem("name").getNodeValue()).equals(flowName)) {
                            // The issue text uses the flow-ref's doc:name, or the flow name when
                            // the flow-ref has none.
                            Node docName = flowComponent.getAttributes().getNamedItem("doc:name");
                            String flowRefName = docName == null ? flowName : docName.getNodeValue();
                            // The key is always flowName, so a second self-reference in the same
                            // flow overwrites the first, and the last one visited supplies the
                            // name.
                            map.put(flowName, flowRefName);
                        }
                    } else if (flowComponent.getChildNodes() != null && flowComponent.getChildNodes().getLength() > 0) {
                        //call again
                        checkFlowReferenceComponent(map, flowName, flowComponent.getChildNodes());
                    }
                }
            }
        }
        // Returns the map it was given, so callers may ignore the return value, as the recursive
        // call above does.
        return map;
    }
}
