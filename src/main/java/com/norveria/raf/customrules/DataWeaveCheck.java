package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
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

/**
 * Collections of rules related to Dataweave
 */
public class DataWeaveCheck extends Rule {

	/* Logger instance */
	public Logger logger=LoggerFactory.getLogger(DataWeaveCheck.class);

	/* An array list which holds the all the issues that are found */
	private List<Issue> issueList = new ArrayList<>();	

	/**
	 * Constructor method for {@link DataWeaveCheck}.
	 */
	public DataWeaveCheck(){
		logger.info("Init - DataWeaveCheck");
	}

	/** Rule Initializer object, responsible for creating Issue object. */
	RuleInitializer ruleInitializer =new RuleInitializer();

	/**
	 * Enforces rules defined to follow in DWL. If any of the rules is not followed, writes it to issueList.
	 * @param resources a HashMap of filename and its content
	 * @return {@link List}&lt{@link Issue}&gt must not be null.
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		String testPathDWL=File.separator+"src"+File.separator+"test"+File.separator+"resources"+File.separator+"dwl";
		String resourcePathDWL=File.separator+"src"+File.separator+"main"+File.separator+"resources"+File.separator+"dwl";

		/* Iterates through each files path in given file list */
		for (String path : resources.keySet()) {
			// Location and naming of .dwl files are judged from the path alone; their content is
			// not read.
			if(path.endsWith(".dwl")) {
				logger.debug("Found Dataweave File");
				File file= new File(path);
				/* gets parent folder for given file */
				File folder=file.getParentFile();
				String folderPath=folder.toString();

				/* checking file structure of .dwl file. Standard : .dwl file is to be stored under /src/main/resources/dwl or /src/test/resources/dwl directory*/
				if(!folderPath.contains(resourcePathDWL)&& !folderPath.contains(testPathDWL)){
					issueList.add(ruleInitializer.createIssue(file.getName(), "dwl", "TBD","file structure is not correct",".dwl file should be in /src/main/resources/dwl or /src/test/resources/dwl folder. So, recorrect the structure"
							, "MINOR", "OPEN"));
				}

				/* Standard : .dwl file should be in lower case */
				if (!Utilities.checkLowerCase(file.getName())){
					issueList.add(ruleInitializer.createIssue(file.getName(), "dwl", "TBD","file-name isn't in small case",".dwl file name should be in lower case. change to lower case", "MINOR", "OPEN"));
				}

				/* Standard : .dwl file should be seperated using hyphens or underscore for better resability */
				if(!file.getName().contains("-")&&!file.getName().contains("_")){
					issueList.add(ruleInitializer.createIssue(file.getName(), "dwl", "TBD","Name is not sperated by hypen","add hypen to improve readability", "MINOR", "OPEN"));
				}
			}
		}

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			String filePath = entry.getKey();
			String fileContent = entry.getValue();
			if (filePath.endsWith(".xml") && filePath.contains(File.separator+"src"+File.separator+"main"+File.separator+"mule"+File.separator)) {
				logger.debug("Found Mule Source File : "+filePath);
				findDataweaveCodeInSourceXML(filePath, fileContent);
			}
		}

		/* Eliminating duplicates issue objects */
		issueList=issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return Issues - @DataWeaveCheck");
		return issueList;
	}

	/**
	 * Finds Dataweave code in source XML's.
	 * 
	 * @param filePath the xml path as java.lang.String
	 * @param fileContent the xml content as java.lang.String
	 */
	private void findDataweaveCodeInSourceXML(String filePath, String fileContent) {

		if (!fileContent.contains("<mule")) {
			return;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document document = null;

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
			e1.printStackTrace();
		}
		try {
			document = dBuilder.parse(new InputSource(new StringReader(fileContent)));
		} catch (SAXException | IOException e) {
			logger.error("Error while Parsing given XML ");
			e.printStackTrace();
			return;
		}

		Node xmlRootNode = document.getDocumentElement();
		NodeList flowRootNodes = xmlRootNode.getChildNodes();

		for (int i = 0; i < flowRootNodes.getLength(); i++) {
			if (!flowRootNodes.item(i).getNodeName().equals("#text")) {
				Node flowRootNode = flowRootNodes.item(i);
				if(flowRootNode.getNodeName().equals("flow")|| flowRootNode.getNodeName().equals("sub-flow")){
					// A flow element with no child nodes at all is skipped; whitespace alone still
					// counts as children.
					if(flowRootNode.getChildNodes().getLength()>0){
						/* Fetches the flow name from MSF */
						String flowName = flowRootNode.getAttributes().getNamedItem("name").getNodeValue();

						findTransformMessageComponent(flowRootNode.getChildNodes(), filePath, flowName);
					}
				}
			}
		}
	}

	/**
	 * Recursive method.
	 * @param childNodes NodeList of Flow
	 * @param filePath path of MFS being scanned
	 * @param flowName name of flow
	 */
	private void findTransformMessageComponent(NodeList childNodes, String filePath, String flowName) {
		if(childNodes.getLength() > 0){
			for (int j = 0; j < childNodes.getLength(); j++) {
				if (!childNodes.item(j).getNodeName().equals("#text")) {
					Node component=childNodes.item(j);
					/* If component is of type ee:transform */
					if(component.getNodeName().equals("ee:transform")){
						/* Iterates through all inner elements inside ee:transform */
						for(int i=0;i<component.getChildNodes().getLength();i++){
							/* Fetching ee:message component */
							if(!component.getChildNodes().item(i).getNodeName().equals("#text") && component.getChildNodes().item(i).getNodeName().equals("ee:message")){
								Node childNode=component.getChildNodes().item(i);
								/* Checks whether dataweave element is inside transform message 
								 * and checks if its following validation or not*/
								findDataweaveCodeinTransform(childNode,filePath, flowName);
							}
						}
					}else{
						if(component.getChildNodes().getLength() > 0){
							// Other elements are searched recursively, so transforms nested in
							// scopes and routers are still found.
							findTransformMessageComponent(component.getChildNodes(), filePath, flowName);
						}
					}
				}
			}
		}
	}

	/**
	 * Converts ee:message Node to string and sanitizes it. After sanitization 
	 * it checks its line count, if it is more than the configured limit then it adds it to arraylist
	 * as violation.
	 * @param component ee:message node
	 * @param filePath path of MFS
	 * @param flowName name of Flow
	 */
	private void findDataweaveCodeinTransform(Node component,  String filePath, String flowName) {
		int dataweaveLinesLength=0;
		String transformAsString=null;

		// This value is overwritten below before use; the read only takes effect through its
		// exceptions.
		try (InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties")) {
			Properties properties = new Properties();
			properties.load(input);
			String dataweaveLines=properties.getProperty("transfrom.message.dataweave.lines");
			dataweaveLinesLength=Integer.parseInt(dataweaveLines);
		}
		catch (IOException ex) {
			logger.error("Error while fetchinig properties information");
			ex.printStackTrace();
		}

		try {
			logger.debug("Found Transform Message Component : "+component.getNodeName());
			/* ee:message Node to String */
			StringWriter writer = new StringWriter();
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.transform(new DOMSource(component), new StreamResult(writer));

			transformAsString=writer.toString();
			// Blank and whitespace-only lines are removed before counting, so indentation and
			// empty lines do not count toward the limit.
			transformAsString=transformAsString.replaceAll("(?m)^\\s*$[\n\r]{1,}", "");
		} catch (TransformerException te) {
			logger.error("Error while transforming Node to String ");
			te.printStackTrace();
		}
		// If the transform fails, transformAsString stays null and this throws. Splitting on the
		// platform line separator means output using only "\n" on Windows counts as one line.
		dataweaveLinesLength=transformAsString.split(System.getProperty("line.separator")).length;

		int dataweaveCodeLength=0;

		/* Reading properties file */
		try (InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties")) {
			Properties properties = new Properties();
			properties.load(input);
			String dataweaveCodeLengthInProp=properties.getProperty("transfrom.message.dataweave.lines");
			// Spaces in the property value are removed before parsing, so "1 0" reads as 10; other
			// whitespace still makes parseInt throw.
			dataweaveCodeLengthInProp=dataweaveCodeLengthInProp.replaceAll(" ", "");
			dataweaveCodeLength=Integer.parseInt(dataweaveCodeLengthInProp);
		}
		catch (IOException ex) {
			logger.error("Error while fetchinig properties information");
			ex.printStackTrace();
		}

		/* If dataweave code length is more than dataweaveCodeLength, we have a Violation */
		if(dataweaveLinesLength > dataweaveCodeLength){
			String fileName = Utilities.getFileNameFromAbsolutePath(filePath);
			issueList.add(ruleInitializer.createIssue(fileName+": "+flowName, "", "TBD",
					"Transform Message has more than 10 dataweave lines code",
					"Use dwl files for lengthy dataweave of Trasform Message", "MAJOR", "OPEN"));
		}
	}
}
