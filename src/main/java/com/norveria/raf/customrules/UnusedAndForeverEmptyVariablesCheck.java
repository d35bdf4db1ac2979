/*
 * Reports Mule flow variables that are set but never read through a vars. reference in any Mule
 * file, and set-variable elements that have no value. process first parses every Mule file under
 * src/main/mule; the recursive walker records each variable name in one cross-file set and
 * records, per file name and flow name, which variables each flow sets and which it sets empty. A
 * second pass removes from the set each name that some file mentions as vars.name. A last pass
 * turns each file's empty variables and its still-unreferenced variables into MINOR issues. All
 * collections are instance fields and keep their contents between calls.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UnusedAndForeverEmptyVariablesCheck extends Rule {

    public Logger logger = LoggerFactory.getLogger(UnusedAndForeverEmptyVariablesCheck.class);
    private List<Issue> issueList = new ArrayList<Issue>();

    public UnusedAndForeverEmptyVariablesCheck() {
        logger.debug("Init - UnusedAndForeverEmptyVariablesCheck");
    }

    RuleInitializer ruleInitializer = new RuleInitializer();

    /**
     * File name mapped to flow-to-variable maps. The key comes from
     * Utilities.getFileNameFromAbsolutePath, so lookups in process go through the same call rather
     * than using the full path.
     */
    MultiValuedMap<String, MultiValuedMap<String,String>> allFilesAllFlowVarsMap = new HashSetValuedHashMap();
    /**
     * Same shape as the map above, but holding only variables that were set without a value.
     */
    MultiValuedMap<String, MultiValuedMap<String,String>> allFilesAllEmptyVarsMap = new HashSetValuedHashMap();
    /**
     * Paths of the files scanned; these drive the reporting loop.
     */
    Set<String> filePaths = new HashSet<String>();
    /**
     * Every variable name set in any flow of any file; names are removed once referenced, so what
     * is left are the unused ones. The set is not split per flow, so a name set in two flows
     * counts as used in both as soon as either is read.
     */
    Set<String> allFlowVariableSet = new HashSet<String>();

    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        for(Map.Entry<String, String> entry : resources.entrySet()) {
            String filePath = entry.getKey();
            String fileContent = entry.getValue();
            if(filePath.contains(File.separator+"src"+File.separator+"main"+File.separator+"mule"+File.separator)&& fileContent.contains("<mule")){
                findAllFlowVarsAndEmtyVarsInXML(filePath,fileContent);
                filePaths.add(filePath);
            }
        }

        // Iterates a copy because names are removed from allFlowVariableSet inside the loop, and
        // removing from the set being iterated would throw ConcurrentModificationException.
        Set<String> allFlowVarsNewSet = new HashSet<String>(allFlowVariableSet);
        for(Map.Entry<String, String> entry : resources.entrySet()) {
            String filePath = entry.getKey();
            String fileContent = entry.getValue();
            if(filePath.contains(File.separator+"src"+File.separator+"main"+File.separator+"mule"+File.separator)&& fileContent.contains("<mule")){

                for(String flowVariable : allFlowVarsNewSet){
                    // Pattern.quote makes the dot literal; together with the lookahead, for a
                    // variable named id the text vars.id.value or vars.id) counts as a use, while
                    // vars.ident does not.
                    String flowVarNamePattern  = "vars."+flowVariable;
                    // The name must end there, so "vars.idx" does not count as using "id". A
                    // variable is also considered used if only its own file refers to it.
                    if(Pattern.compile(Pattern.quote(flowVarNamePattern) + "(?!\\w)").matcher(fileContent).find()){
                        logger.info("Removing all used Variables from Set");
                        // Once removed, a name stays removed; later files are still searched for
                        // it through the copy, with no further effect.
                        allFlowVariableSet.remove(flowVariable);
                    }
                }
            }
        }

        // Empty variables are reported whether or not they are referenced, so one variable can
        // appear in both an empty and an unused issue.
        if(filePaths.size()>0 && !filePaths.isEmpty()) {
            for (String filePath : filePaths) {

                if (!allFilesAllEmptyVarsMap.isEmpty() && allFilesAllEmptyVarsMap.size() > 0) {
                    logger.debug("Fond Empty Variables in Collection and check with the source");

                    String fileName = Utilities.getFileNameFromAbsolutePath(filePath);
                    if (allFilesAllEmptyVarsMap.containsKey(fileName)) {
                        Collection<MultiValuedMap<String, String>> emptyFlowVarsFlowNamesCollection = allFilesAllEmptyVarsMap.get(fileName);
                        for (MultiValuedMap<String, String> multiValuedMap : emptyFlowVarsFlowNamesCollection) {
                            for (Map.Entry<String, String> mMapEntry : multiValuedMap.entries()) {
                                String flowName = mMapEntry.getKey();
                                String emptyVariable = mMapEntry.getValue();
                                // One issue per flow and variable pair; e.g. flow main setting
                                // temp with no value yields "Found Empty Variables 'temp' in
                                // main."
                                issueList.add(ruleInitializer.createIssue(fileName, fileName, "TBD", "Found Empty Variables '" + emptyVariable + "' in " + flowName + "." , "Remove Empty Variables ","MINOR", "OPEN"));
                            }
                        }
                    }
                }
                if (!allFlowVariableSet.isEmpty() && allFlowVariableSet.size() > 0) {
                    String fileName = Utilities.getFileNameFromAbsolutePath(filePath);
                    if (allFilesAllFlowVarsMap.containsKey(fileName)) {
                        Collection<MultiValuedMap<String, String>> allFlowVarsFlowNamesCollection = allFilesAllFlowVarsMap.get(fileName);
                        for (MultiValuedMap<String, String> multiValuedMap : allFlowVarsFlowNamesCollection) {
                            for (Map.Entry<String, String> mMapEntry : multiValuedMap.entries()) {
                                String flowName = mMapEntry.getKey();
                                String flowVarialeName = mMapEntry.getValue();
                                // Only names still in the cross-file set are reported, so a
                                // variable read in any file is not flagged here.
                                if (allFlowVariableSet.contains(flowVarialeName)) {
                                    issueList.add(ruleInitializer.createIssue(fileName, fileName, "TBD", "Found Unused variable '" + flowVarialeName + "' in '" + flowName + "'", "Remove Unused variables ","MINOR", "OPEN"));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Repeated issues are dropped as Issue.equals defines them. This matters because two paths
        // that give the same file name reach the same map entry and would otherwise report it
        // twice.
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        logger.debug("Return "+issueList.size()+" issues @UnusedAndForeverEmptyVariablesCheck");
        return issueList;
    }

    /**
     * Starts the walker only at top-level flow elements; sub-flows are not scanned, so variables
     * set only in sub-flows are neither recorded nor reported.
     */
    private void findAllFlowVarsAndEmtyVarsInXML(String filePath, String fileContent){
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        Document doc = null;
        try{
            // External entities and external DTD loading are off, so only the given text is
            // parsed.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dBuilder = dbFactory.newDocumentBuilder();
        }catch (ParserConfigurationException e1){
            e1.printStackTrace();
        }
        try{
            // A file that fails to parse is logged and adds nothing to the maps, though process
            // still adds its path to filePaths.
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
                if(flowRootNode.getNodeName().equals("flow")){
                    // The top flow's name becomes the key for every variable found anywhere inside
                    // it, including in nested scopes.
                    String flowName = flowRootNode.getAttributes().getNamedItem("name").getNodeValue();
                    findAllFlowVarsAndEmtyVarsInFlow(flowRootNode.getChildNodes(),flowName,filePath);
                }
            }
        }
    }

    /**
     * Scans one level of a flow's children and recurses into other elements that have children.
     * Each call builds its own pair of inner maps and adds them under the file name, so one file
     * entry can hold several maps for the same flow, one per nesting level that sets variables.
     */
    private void findAllFlowVarsAndEmtyVarsInFlow(NodeList flowComponents,String flowName,String filePath){
        MultiValuedMap<String, String> flowNameFlowVars = new HashSetValuedHashMap();
        MultiValuedMap<String, String> flowNameEmptyVars = new HashSetValuedHashMap();
        if(flowComponents.getLength()>0){
            for(int i=0;i<flowComponents.getLength();i++){
                Node flowComponent = flowComponents.item(i);
                if(!flowComponent.getNodeName().equals("#text")) {
                    // set-variable elements are recorded and checked for a value, but are not
                    // descended into.
                    if(flowComponent.getNodeName().equals("set-variable")){
                        // A set-variable without a variableName is skipped.
                        if(flowComponent.getAttributes().getNamedItem("variableName") != null){
                            String variableName = flowComponent.getAttributes().getNamedItem("variableName").getNodeValue();
                            String fileName = Utilities.getFileNameFromAbsolutePath(filePath);
                            allFlowVariableSet.add(variableName);
                            flowNameFlowVars.put(flowName,variableName);
                            allFilesAllFlowVarsMap.put( fileName,flowNameFlowVars);
                            try{
                                // A missing value attribute, or an attribute whose node value is
                                // null, marks the variable as empty; any value present, even blank
                                // text, does not.
                                if(flowComponent.getAttributes().getNamedItem("value")==null) {
                                    flowNameEmptyVars.put(flowName,variableName);
                                    allFilesAllEmptyVarsMap.put(fileName,flowNameEmptyVars);
                                }
                                else if(flowComponent.getAttributes().getNamedItem("value").getNodeValue()==null){
                                    flowNameEmptyVars.put(flowName,variableName);
                                    allFilesAllEmptyVarsMap.put(fileName,flowNameEmptyVars);
                                }
                                else{
                                    logger.debug("Not an empty Variable ");
                                }
                            }
                            catch (NullPointerException npEx){
                                flowNameEmptyVars.put(flowName,variableName);
                                allFilesAllEmptyVarsMap.put(fileName,flowNameEmptyVars);
                            }
                        }
                    }
                    else if(flowComponent.getNodeName().equals("ee:set-variable")){
                        try{
                            String variableName = flowComponent.getAttributes().getNamedItem("variableName").getNodeValue();
                            String fileName = Utilities.getFileNameFromAbsolutePath(filePath);
                            allFlowVariableSet.add(variableName);
                            flowNameFlowVars.put(flowName,variableName);
                            allFilesAllFlowVarsMap.put( fileName,flowNameFlowVars);
                        }
                        catch (NullPointerException npEx){
                            npEx.printStackTrace();
                        }

                    }
                    else if(flowComponent.getChildNodes().getLength()>0){
                        findAllFlowVarsAndEmtyVarsInFlow(flowComponent.getChildNodes(),flowName,filePath);
                    }
                }
            }
        }
    }

}
