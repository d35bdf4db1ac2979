/*
 * Loads each XML file directly inside a folder into database tables, storing element names, text
 * values, attributes and namespace URIs as rows. buildXMLSQL creates a new DbWrapper, drops and
 * recreates the tables, then streams every file with StAX. A recursive walk queues rows through
 * the wrapper's batch proxies, and the leftovers are flushed after each file. The id counter, the
 * namespace map and the previous-event marker are static, so all files of a build share them.
 */
package com.norveria.raf.xmlsql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class XmlSqlMain {



	public static Logger logger = LoggerFactory.getLogger(XmlSqlMain.class);

	public XmlSqlMain() {
		logger.info("Init - XmlSqlMain ");
	}

	static int gcnt = 0;
	static int t_count  = 0 ; 
	/**
	 * Holds the type of the last event seen; text is stored only when it directly follows a start
	 * tag.
	 */
	static int previousXmlEvent = 0 ; 
	static String baseURL = null; 
	
	
	public static DbWrapper dbw = null;
	
	public static void buildXMLSQL(String path) {
		String username = "root";
		String password = "root";
		String basePath = "jdbc:sqlite:demo.db";
		String databaseName = "mydatabase";
		baseURL = path ; 
	
		dbw = new DbWrapper(basePath, databaseName, username, password);

		// Tables are dropped and recreated before any file is read, so each build starts from
		// empty tables.
		XmlSqlMain.initializeDatabase(dbw);

		File folder = new File(baseURL);
		// Only direct children are read, with no recursion into subfolders, and any name ending in
		// xml is taken.
		File[] listOfFiles = folder.listFiles();
		
		logger.info ("Started parsing mule xml files to save the metadata into database tables...");
		for (int i = 0; i < listOfFiles.length; i++) {
			
			if (listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith("xml") ) {
				XmlSqlMain.getDocumentAndInsert (dbw, listOfFiles[i].getPath());
				
			}
		}
	}
	
	
	/**
	 * Loads one file into the existing tables without resetting them, so the tables must already
	 * have been created by buildXMLSQL.
	 */
	public static void getDocumentAndInsert (DbWrapper dbw, String xmlFilePath) {
		
		singleInsertXml(dbw, xmlFilePath);
		
	}

	


	


	private static void singleInsertXml(DbWrapper dbw, String xmlFilePath) {
		insertXmltoDatabaseStream(xmlFilePath, dbw);
	}

	private static void initializeDatabase(DbWrapper dbw) {
		//constant Table names, since Table names are expected to be same through out 
		//the execution. 
		String nodeNameTableX = "node_name_table_x";
		String nodeValueTableX = "node_value_table_x";
		String namespaceTableX = "namespace_table_x";
		String attrTableX = "attr_table_x";

		logger.info("Clearing out database tables...");
		// Both the older tables and the _x tables are dropped, so rows from an earlier build do
		// not remain.
		dbw.executeDatabase("drop table if exists node_table");
		dbw.executeDatabase("drop table if exists attr_table");
		dbw.executeDatabase("drop table if exists relation_table");
		dbw.executeDatabase("drop table if exists node_name_table_x");
		dbw.executeDatabase("drop table if exists node_value_table_x");
		dbw.executeDatabase("drop table if exists namespace_table_x");
		dbw.executeDatabase("drop table if exists attr_table_x");
		// The new namespace table holds no URI yet
		hm_namespace.clear();

		dbw.setNodeNameTableX(nodeNameTableX);
		dbw.setNodeValueTableX(nodeValueTableX);
		dbw.setNamespaceTableX(namespaceTableX);
		dbw.setAttrTableX(attrTableX);

		logger.info("Re-creating in-memory database tables...");
		dbw.createNewNodeNameTableX();
		dbw.createNewNodeValueTableX();
		dbw.createNamespaceTableX();
		dbw.createAttrTableX();

		// Set Commit_size
		dbw.setCOMMIT_SIZE(5);
	}

	/**
	 * Maps each namespace URI to its generated id across all files, so every URI is inserted only
	 * once per build of the tables.
	 */
	static HashMap<String,String> hm_namespace = new HashMap<String,String>();
	/**
	 * Implementation using StreamReader
	 */
	private static void insertXmltoDatabaseStreamRecursive(XMLStreamReader xmlStreamReader, DbWrapper dbw, int indent,
			String parent_node, String path) throws XMLStreamException {

		String elementName = null;
		// Each call reads events up to the end tag of its own element and then returns, so the
		// caller goes on with the next sibling; parent_node is the enclosing element's id, which
		// is "0" at the top.
		while (xmlStreamReader.hasNext()) {
			int eventType = xmlStreamReader.next();
			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				elementName = xmlStreamReader.getLocalName();
				String nodeId = custom_uuid();
				
				// Element ids and namespace ids come from the same counter; in a first run, a root
				// element with a new namespace gets node id 1 and namespace id 2.
				String namespace_hash = namespace_hasher(xmlStreamReader.getNamespaceURI(),dbw);
				
				// Call the InsertNodeNameBatchProxyX
				dbw.insertNodeNameBatchProxyX(nodeId, parent_node, namespace_hash, elementName, path);
				
								
				// Inserting attributes belonging to this node.
				for ( int i = 0 ; i < xmlStreamReader.getAttributeCount() ; i++ ){
					String attrId = custom_uuid();
					String attr_namespace_id = namespace_hasher(xmlStreamReader.getAttributeNamespace(i),dbw);
					String attributeLocalName = xmlStreamReader.getAttributeLocalName(i); 
					String attributeValue = xmlStreamReader.getAttributeValue(i);
					// Call the insertAttrBatchProxyX
					dbw.insertAttrBatchProxyX(attrId, nodeId, attr_namespace_id, attributeLocalName, attributeValue, path);
				}
				
				
				// Set before recursing so that text right after this start tag is stored against
				// this element inside the child call.
				previousXmlEvent = eventType ; 
				insertXmltoDatabaseStreamRecursive(xmlStreamReader, dbw, indent + 1, nodeId, path);

				break;
			case XMLEvent.CHARACTERS:
				// In <a>hi<b/>there</a>, hi is stored for a but there is not, because it follows
				// an end tag; when text arrives as several events, only the first is stored.
				if ( previousXmlEvent == XMLEvent.START_ELEMENT )
					// Call the insertNodeValueBatchProxyX
					dbw.insertNodeValueBatchProxyX(parent_node, xmlStreamReader.getText(), path);
				previousXmlEvent  = eventType ; 
				
				break;
			case XMLEvent.END_ELEMENT:
				previousXmlEvent  = eventType ; 
				return;

			}
		}

	}
	
	
	
	private static String  namespace_hasher(String uri , DbWrapper dbw)
	{
		String namespaceId;
		// A known URI reuses its id; a new URI gets the next counter value and is inserted through
		// insertNamespace at once.
		if ( hm_namespace.containsKey(uri) )
		{
			namespaceId = hm_namespace.get(uri);

		}
		else
		{
			namespaceId = custom_uuid();
			hm_namespace.put(uri, namespaceId);
			dbw.insertNamespace(namespaceId, uri);
		}

		
		return namespaceId;

	}

	private static void insertXmltoDatabaseStream(String xmlFilePath, DbWrapper dbw) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(xmlFilePath);
		} catch (FileNotFoundException e1) {

			logger.error("File Not Found of : " + xmlFilePath);
			e1.printStackTrace();
			return;
		}
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// Do not resolve DTDs or external entities from the parsed files
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlStreamReader = null;
		try {
			xmlStreamReader = inputFactory.createXMLStreamReader(inputStream);
		} catch (XMLStreamException e) {

			logger.error("Failed in creating a stream reader from InputStream");
			e.printStackTrace();
			// The reader was never created, so only the stream is closed.
			closeQuietly(null, inputStream);
			return;
		}
		
		// Reset so that no event left over from an earlier file decides whether this file's first
		// text is stored.
		previousXmlEvent = -1;
		try {
			insertXmltoDatabaseStreamRecursive(xmlStreamReader, dbw, 0, "0", xmlFilePath);
		} catch (XMLStreamException e) {
			// A reader cannot go on after an error, so the first one ends the file; the rows read
			// until then stay in the tables.
			logger.error("Failed while converting product XML to database format : " + xmlFilePath);
			e.printStackTrace();
		}
		// Insert rest of the leftovers in batch
		try {
			dbw.insertNodeNameBatchX();
			dbw.insertNodeValueBatchX();
			dbw.insertAttrBatchX();
			dbw.clearLeftOvers();
		} catch (SQLException e) {
			// An SQLException here is printed, and the reader and stream are still closed.
			e.printStackTrace();
		}
		closeQuietly(xmlStreamReader, inputStream);
	}

	/**
	 * The reader and the stream are closed separately because closing an XMLStreamReader does not
	 * close its underlying input.
	 */
	private static void closeQuietly(XMLStreamReader xmlStreamReader, InputStream inputStream) {
		try {
			if (xmlStreamReader != null) {
				xmlStreamReader.close();
			}
			inputStream.close();
		} catch (XMLStreamException | IOException e) {
			logger.error("Failed to close : " + e.getMessage());
		}
	}

	

	private static int countNodes(Node root) {
		if (root.getNodeName().equals("#text"))
			return 1;

		int count = 0;
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			count += countNodes(root.getChildNodes().item(i));
		}
		return 1 + count;
	}

	

	static Integer lastId = 0;

	/**
	 * Synchronized so concurrent callers never get the same id; the counter is never reset, so a
	 * later build continues numbering, for example 11 after ten ids.
	 */
	private static synchronized String custom_uuid() {
		
		lastId = lastId + 1 ; 
		return lastId.toString();
	}

}
