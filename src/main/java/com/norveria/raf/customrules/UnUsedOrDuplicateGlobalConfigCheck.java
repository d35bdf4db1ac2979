/*
 * Reports global configuration elements in one designated Mule XML file that no flow refers to,
 * and ones whose settings repeat another's. process reads that file's name from
 * application.properties. It parses the file to collect each top-level config element's name and a
 * copy of its XML without name, doc:id and doc:name. It then walks the flows and sub-flows of
 * every other Mule file and crosses off each name met in a config-ref attribute. Names left over,
 * and names whose stripped XML equals another's, become MAJOR issues; the name list, the XML map
 * and the issue list are instance fields, so they keep their contents from one process call to the
 * next.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UnUsedOrDuplicateGlobalConfigCheck extends Rule{
    public Logger logger = LoggerFactory.getLogger(UnUsedOrDuplicateGlobalConfigCheck.class);
    private List<Issue> issueList = new ArrayList<Issue>();
    /**
     * Names of config elements found in the global file; names are crossed off as references turn
     * up, and whatever remains at the end is reported as unused.
     */
    private List<String> globalComponents = new ArrayList<String>();
    /**
     * Set from the global.config.file.name property on each process call; used both to pick out
     * the global file by path suffix and as the file name on every issue.
     */
    private String globalXMLFileName;
    /**
     * Config name mapped to that element's XML without name, doc:id and doc:name, so two configs
     * that differ only in those attributes map to equal strings.
     */
    private Map<String, String> globalElelementsData = new HashMap<String, String>();
    RuleInitializer ruleInitializer = new RuleInitializer();

    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        try {
            // Read from the classpath on each call; any failure while loading is printed and
            // processing goes on with whatever value the field already holds.
            InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties");
            try {
                Properties properties = new Properties();
                properties.load(input);
                globalXMLFileName = properties.getProperty("global.config.file.name");
            } finally {
                if (input != null)
                    input.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        for(Map.Entry<String, String> entry : resources.entrySet()) {
            String filePath = entry.getKey();
            String fileContent = entry.getValue();
            // First pass: only the file whose path ends with the configured name, lies under
            // src/main/mule (built with the platform separator) and contains a mule element is
            // scanned for declarations. It must finish before the second pass, which removes names
            // from the list this pass fills.
            if(filePath.endsWith(globalXMLFileName) && filePath.contains(File.separator+"src"+File.separator+"main"+File.separator+"mule"+File.separator)&& fileContent.contains("<mule")){
                logger.debug("Found Global Config Mule Source File : "+filePath);
                System.out.println("File name :"+globalXMLFileName);
                findAllGlobalComponentsInGlobalXML(filePath,fileContent);
            }
        }

        for(Map.Entry<String, String> entry : resources.entrySet()) {
            String filePath = entry.getKey();
            String fileContent = entry.getValue();
            // Second pass over every other Mule file under src/main/mule; each config-ref found
            // inside its flows removes that name from globalComponents.
            if(!filePath.endsWith(globalXMLFileName) && filePath.contains(File.separator+"src"+File.separator+"main"+File.separator+"mule"+File.separator)&& fileContent.contains("<mule")){
                findUnUsedGlobalComponentsInXML(filePath,fileContent);
            }
        }

        // The secure properties config is used through "secure::" placeholders rather than config-ref
        if(globalComponents.contains("Secure_Properties_Config")){
            // Any .xml file holding a mule element and the text secure:: anywhere counts,
            // including the global file itself; unlike the two passes above, the path's location
            // is not checked.
            for(Map.Entry<String, String> entry : resources.entrySet()) {
                String fileContent = entry.getValue();
                String filePath = entry.getKey();
                if(filePath.endsWith(".xml") && fileContent.contains("<mule") && fileContent.contains("secure::")){
                    globalComponents.remove("Secure_Properties_Config");
                    break;
                }
            }
        }

        if(!globalComponents.isEmpty()) {
            for (int i = 0; i < globalComponents.size(); i++) {
                // One issue per leftover name: with [A, B] left, two MAJOR issues are added, both
                // filed against the global file name.
                issueList.add(ruleInitializer.createIssue(globalXMLFileName, "", "TBD", "Found UnUsed Global Config [ " + globalComponents.get(i) + " ] in " + globalXMLFileName + ".", "Remove UnUsed Config in "+globalXMLFileName+".", "MAJOR", "OPEN"));
            }
        }

        // Collects every name whose stripped XML equals that of some other entry, so a pair of
        // copies A and B puts both A and B in the set.
        Set<String> duplicateComponents = new HashSet<String>();
        if(!globalElelementsData.isEmpty() && globalElelementsData.size()>0) {

            // Compares each entry with every entry, n*n comparisons; the only pair skipped is an
            // entry with itself, recognised by both keys being the same object.
            for(Map.Entry<String, String> mapEntry1 : globalElelementsData.entrySet()) {
                String globalComponentName1 = mapEntry1.getKey();
                String globalComponentData1 = mapEntry1.getValue();

                for(Map.Entry<String, String> mapEntry2 : globalElelementsData.entrySet()) {
                    String globalComponentName2 = mapEntry2.getKey();
                    String globalComponentData2 = mapEntry2.getValue();
                    if(globalComponentName1==globalComponentName2 && (globalComponentName1.equals(globalComponentName2))){
                        continue;
                    }
                    else if(globalComponentData1.equals(globalComponentData2)){
                        // Only the outer name is added here; its partner is added when the outer
                        // loop reaches that partner.
                        duplicateComponents.add(globalComponentName1);
                    }
                }
            }
        }
        if(duplicateComponents.size()>0 && !duplicateComponents.isEmpty()){
            // All duplicates share a single issue that lists the set's contents, e.g. [A, B].
            issueList.add(ruleInitializer.createIssue(globalXMLFileName,"","TBD","Found Duplicate Global Configuration on [ "+duplicateComponents.toString()+" ] in "+globalXMLFileName+".","Remove Duplicate Config's in " + globalXMLFileName +".","MAJOR", "OPEN"));
        }
        // Drops repeated issues as Issue.equals defines them, which matters because issueList
        // still holds issues added by earlier calls.
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        logger.debug("Return "+issueList.size()+" issues @UnUsedOrDuplicateGlobalConfigCheck");
        return issueList;
    }

    /**
     * The factory keeps its default non-namespace-aware setting, so node names keep their prefix,
     * e.g. http:listener-config or db:config, and the contains("config") test matches on the whole
     * prefixed name.
     */
    private void findAllGlobalComponentsInGlobalXML(String filePath, String fileContent){
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        Document doc = null;
        try{
            // Turns off external general entities, external parameter entities and external DTD
            // loading, so parsing uses only the text passed in.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dBuilder = dbFactory.newDocumentBuilder();
        }catch (ParserConfigurationException e1){
            e1.printStackTrace();
        }
        try{
            // A file that fails to parse is logged and contributes no names.
            doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
        }
        catch (SAXException | IOException e){
            logger.error("Error while Parsing given XML ");
            e.printStackTrace();
            return;
        }
        Node xmlRootNode = doc.getDocumentElement();
        NodeList flowRootNodes = xmlRootNode.getChildNodes();
        for(int i=0;i<flowRootNodes.getLength();i++) {
            if(!flowRootNodes.item(i).getNodeName().equals("#text")) {
                Node flowRootNode = flowRootNodes.item(i);
                String flowRootNodeName = flowRootNode.getNodeName();
                // An element with a single attribute, such as only a name, is not treated as a
                // global config.
                if(flowRootNodeName.contains("config") && flowRootNode.getAttributes().getLength()>1) {
                    try {
                        Node nameAttribute = flowRootNode.getAttributes().getNamedItem("name");
                        if (nameAttribute != null) {
                            globalComponents.add(nameAttribute.getNodeValue());
                        }
                    } catch (NullPointerException npEx) {
                        npEx.printStackTrace();
                    }
                }
            }
        }
        // This second loop over the same children changes the DOM by removing attributes. Each
        // element's name is therefore read into nameValue before it is removed.
        for(int i=0;i<flowRootNodes.getLength();i++) {
            if(!flowRootNodes.item(i).getNodeName().equals("#text")) {
                Node flowRootNode = flowRootNodes.item(i);
                String flowRootNodeName = flowRootNode.getNodeName();
                if(flowRootNodeName.contains("config") && flowRootNode.getAttributes().getLength() > 1) {
                    try {
                        Node nameAttribute = flowRootNode.getAttributes().getNamedItem("name");

                        String nameValue = null;
                        String transformAsString = null;
                        if(nameAttribute != null) {
                            nameValue = nameAttribute.getNodeValue();
                        }
                        try {
                            System.out.println("Before removed  : "+flowRootNode.getAttributes().getLength());
                            System.out.println(nameValue+" name Value");
                            if(flowRootNode.getAttributes().getNamedItem("name") != null) {
                                // Removing name, doc:id and doc:name leaves only the settings, so
                                // configs that differ only in naming and editor ids serialize to
                                // the same text.
                                flowRootNode.getAttributes().removeNamedItem("name").setNodeValue("");
                            }
                            if(flowRootNode.getAttributes().getNamedItem("doc:id") != null) {
                                flowRootNode.getAttributes().removeNamedItem("doc:id");
                            }
                            if(flowRootNode.getAttributes().getNamedItem("doc:name") != null) {
                                flowRootNode.getAttributes().removeNamedItem("doc:name");
                            }
                            System.out.println("After removed  : "+flowRootNode.getAttributes().getLength());
                            if(flowRootNode.getAttributes().getNamedItem("name")== null && flowRootNode.getAttributes().getNamedItem("doc:id")== null){
                                System.out.println("Now Parsing Node to String : removed Name and Doc:ID in "+flowRootNode.getNodeName()+" .");
                                StringWriter writer = new StringWriter();
                                // Serializes only this element, with indentation. Because
                                // OMIT_XML_DECLARATION is "no", an XML declaration is written for
                                // every element alike and does not change which strings are equal.
                                Transformer transformaer = TransformerFactory.newInstance().newTransformer();
                                transformaer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                                transformaer.setOutputProperty(OutputKeys.INDENT, "yes");
                                transformaer.transform(new DOMSource(flowRootNode), new StreamResult(writer));
                                transformAsString = writer.toString();
                            }
                            else{
                                System.out.println("could not parse because found Name and doc:ID on flowComponent ");
                            }
                        } catch (TransformerException te) {
                            logger.error("Error while transforming Node to String ");
                            te.printStackTrace();
                        }
                        // Elements with no name attribute, or whose serialization failed, are left
                        // out of the duplicate check; a repeated name overwrites the earlier
                        // entry.
                        if (nameValue != null && transformAsString != null) {
                            globalElelementsData.put(nameValue,transformAsString);
                        }
                    } catch (NullPointerException npEx) {
                        npEx.printStackTrace();
                        // A NullPointerException here is rethrown as a RuntimeException, which
                        // ends the whole process call.
                        throw new RuntimeException("Couldn't find Doc: Name on "+flowRootNode.getNodeName()+" .");
                    }
                }
            }
        }
    }

    /**
     * Parses one non-global Mule file and hands the children of each top-level flow or sub-flow to
     * the recursive walker; config-refs outside flows and sub-flows are not looked at.
     */
    private void findUnUsedGlobalComponentsInXML(String filePath, String fileContent) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        Document doc = null;
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
        try {
            // A file that does not parse is skipped
            doc = dBuilder.parse(new InputSource(new StringReader(fileContent)));
        } catch (SAXException | IOException e) {
            logger.error("Error while Parsing given XML ");
            e.printStackTrace();
            return;
        }
        Node xmlRootNode = doc.getDocumentElement();
        NodeList flowRootNodes = xmlRootNode.getChildNodes();
        for (int i = 0; i < flowRootNodes.getLength(); i++) {
            if(!flowRootNodes.item(i).getNodeName().equals("#text")) {
                Node flowRootNode = flowRootNodes.item(i);
                if ((flowRootNode.getNodeName().equals("flow") || flowRootNode.getNodeName().equals("sub-flow")) && flowRootNode.getChildNodes().getLength() > 0) {
                    removeUsedGlobalConfigsInGlobalComponentsList(flowRootNode.getChildNodes());
                }
            }
        }
    }

    /**
     * Walks the tree recursively.
     */
    private void removeUsedGlobalConfigsInGlobalComponentsList(NodeList flowComponents) {
        if (flowComponents.getLength() > 0) {
            for (int i = 0; i < flowComponents.getLength(); i++) {
                if(!flowComponents.item(i).getNodeName().equals("#text")) {
                    Node flowComponent = flowComponents.item(i);
                    try {
                        // Nodes without an attribute map, such as comments, raise the
                        // NullPointerException caught below; it is logged and the walk moves on.
                        Node configRefNode = flowComponent.getAttributes().getNamedItem("config-ref");
                        if (configRefNode != null) {
                            String configName = configRefNode.getNodeValue();
                            boolean foundConfigRef = false;
                            if (globalComponents.contains(configName)) {
                                foundConfigRef = true;
                            }
                            if (foundConfigRef) {
                                // List.remove drops only the first matching entry, so a name
                                // declared twice in the global file needs two references before it
                                // stops being reported.
                                globalComponents.remove(configName);
                            }
                        }
                    } catch (NullPointerException npEx) {
                        logger.error("Config Ref is not available ");
                    }
                    if (flowComponent.getChildNodes().getLength() > 0) {
                        // Descends into every element that has children, so config-refs inside
                        // nested scopes within a flow are counted too.
                        removeUsedGlobalConfigsInGlobalComponentsList(flowComponent.getChildNodes());
                    }
                }
            }
        }
    }


}
