/*
 * Stores tree-shaped node, attribute, namespace and relation rows in relational tables over one
 * shared JDBC connection, which the four-argument constructor opens with auto-commit switched off.
 * Table names live in fields set before the create and insert methods run, and are concatenated
 * into the SQL text. Most inserts go through proxy methods that queue rows in per-table buffers
 * and flush them as JDBC batches that then commit the whole transaction. The single-row insert
 * methods and executeDatabase leave their changes pending until some later commit on the same
 * connection. When the data.model.generation.switch property is on, flushes of the X tables also
 * export the whole target table to CSV, and query helpers print results, return them as lists or
 * write them to CSV.
 */
package com.norveria.raf.xmlsql;

import com.opencsv.CSVWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The buffers are plain ArrayLists and every method shares one connection, so concurrent calls on
 * one instance are not coordinated.
 */
public class DbWrapper {

	public static final Logger logger = LoggerFactory.getLogger(DbWrapper.class);

	/**
	 * connect() uses this value as the JDBC URL; the four-argument constructor appends basePath to
	 * the initial empty string before connecting, so a later setBASEPATH does not change the open
	 * connection.
	 */
	String BASEPATH = "";
	String url = "";
	String user;
	String password;
	int insert_count = 0;
	String nodeTableName, attrTableName, relationTableName, nodeNameTableX, nodeValueTableX, attrTableX,
			namespaceTableX;
	/**
	 * Threshold for the buffered proxies: a flush happens on the call that finds the buffer
	 * already holding COMMIT_SIZE rows, so each full batch holds COMMIT_SIZE + 1 rows (10,001 by
	 * default). A value of 0 or less makes every call flush its single row.
	 */
	int COMMIT_SIZE = 10000;
	/**
	 * Static, so all instances share it; it is set once by the static initializer below.
	 */
	static boolean isDataModelGeneration = false;
	/**
	 * Opens no connection; the database methods below rely on conn, which the four-argument
	 * constructor assigns.
	 */
	public DbWrapper() {
		logger.info("Init - DbWrapper");
	}

	public String getBASEPATH() {
		return BASEPATH;
	}

	public void setBASEPATH(String basePath) {
		this.BASEPATH = basePath;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNodeNameTableX() {
		return nodeNameTableX;
	}

	public void setNodeNameTableX(String nodeNameTableX) {
		this.nodeNameTableX = nodeNameTableX;
	}

	public String getNodeValueTableX() {
		return nodeValueTableX;
	}

	public void setNodeValueTableX(String nodeValueTableX) {
		this.nodeValueTableX = nodeValueTableX;
	}

	public String getAttrTableX() {
		return attrTableX;
	}

	public void setAttrTableX(String attrTableX) {
		this.attrTableX = attrTableX;
	}

	public String getNamespaceTableX() {
		return namespaceTableX;
	}

	public void setNamespaceTableX(String namespaceTableX) {
		this.namespaceTableX = namespaceTableX;
	}

	public int getCOMMIT_SIZE() {
		return COMMIT_SIZE;
	}

	/**
	 * Takes effect on the next proxy call; if the value is lowered below a buffer's current size,
	 * that call adds its row and flushes everything already queued.
	 */
	public void setCOMMIT_SIZE(int COMMIT_SIZE) {
		this.COMMIT_SIZE = COMMIT_SIZE;
	}

	public void setRelationTableName(String relationTableName) {
		this.relationTableName = relationTableName;
	}

	public String getNodeTableName() {
		return nodeTableName;
	}

	public String getAttrTableName() {
		return attrTableName;
	}

	public String getRelationTableName() {
		return relationTableName;
	}
	JSONObject jsonObject = new JSONObject();

	Connection conn;

	/**
	 * Runs any query and overwrites custom.csv in the working directory with a column-name row
	 * followed by every result row; failures are logged and printed, not thrown.
	 */
	public void writeCustomValuesToCSV(String sql) {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql);
				CSVWriter writer = new CSVWriter(new FileWriter("custom.csv"))) {
			writer.writeAll(rs, true);
		} catch (Exception e) {
			logger.error("Error while fetching custom table : " + e.getCause());
			e.printStackTrace();
		}
	}

	/**
	 * BASEPATH starts empty, so after the append it equals basePath, and that is the URL connect()
	 * opens.
	 */
	public DbWrapper(String basePath, String databaseName, String username, String password) {
		logger.info("Initializing in-memory database...");
		BASEPATH += basePath;
		url = BASEPATH + databaseName + "?autoReconnect=true&useSSL=false&useServerPrepStmts=false&rewriteBatchedStatements=true";
		user = username;
		this.password = password;
		insert_count = 0;
		conn = connect();
		logger.info("in-memory database connected...");
		try {
			// Auto-commit off is why every batch method commits explicitly, and why single-row
			// inserts stay uncommitted until one of those commits runs.
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// create required Database
		createNewDatabase();
	}

	/**
	 * Opens a separate, short-lived connection to the fixed SQLite file demo.db with the same user
	 * and password, reads its metadata and closes it; the SQLite driver creates the file if it is
	 * missing. The shared conn is not used.
	 */
	public void createNewDatabase() {

		String url = "jdbc:sqlite:demo.db";
		try (Connection conn = DriverManager.getConnection(url, user, password)) {
			if (conn != null) {
				conn.getMetaData();
			}

		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Each create method builds an if-not-exists statement from its table-name field, so the name
	 * must be set first; an existing table is left as is, and errors are only logged by
	 * executeSql.
	 */
	public void createNamespaceTableX() {
		String sql = "create table if not exists " + namespaceTableX + "( namespace_id varchar(255) not null PRIMARY KEY, namespace_uri TEXT(1000), path_name TEXT(1000))";
		executeSql(sql);
	}

	public void createAttrTableX() {
		String sql = "create table if not exists " + attrTableX + "(attr_id varchar(255) not null PRIMARY KEY, node_id varchar(255), namespace_id varchar(255), attr_name TEXT(1000), attr_value TEXT(1000),path_name TEXT(1000))";
		executeSql(sql);
	}

	/**
	 * insertNodeNameBatchX binds no account_name or project_name, so rows it writes leave those
	 * columns null.
	 */
	public void createNewNodeNameTableX() {
		String sql = "create table if not exists " + nodeNameTableX + "(node_id varchar(255) not null PRIMARY KEY, parent_id varchar(255), namespace_id varchar(255), node_name TEXT(1000),account_name TEXT(100),project_name TEXT(100), path_name TEXT(1000))";
		executeSql(sql);
	}

	/**
	 * Runs one statement on the shared connection and logs any SQLException instead of throwing,
	 * so the caller cannot tell that it failed; nothing is committed here.
	 */
	public void executeSql(String sql) {
		try (Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}

	public void createNewNodeValueTableX() {
		String sql = "create table if not exists " + nodeValueTableX + "(node_id varchar(255) not null PRIMARY KEY, node_value TEXT(1000), path_name TEXT(1000) )";

		executeSql(sql);
	}

	/**
	 * Holds name and value in one row, whereas the X tables split them between nodeNameTableX and
	 * nodeValueTableX keyed by the same node_id.
	 */
	public void createNewNodeTable() {
		String sql = "create table if not exists " + nodeTableName + "(node_id varchar(255) not null PRIMARY KEY, "
				+ "parent_id varchar(255) , " + "node_name TEXT(1000) , " + "node_value TEXT(1000),"
				+ "account_name TEXT(100)," + "project_name TEXT(100), path_name TEXT(1000))";
		executeSql(sql);
	}

	public void createNewAttrTable() {
		String sql = "create table if not exists " + attrTableName
				+ "(attr_id varchar(255) not null PRIMARY KEY, node_id varchar(255), attr_name text(1000) , attr_value TEXT(1000), path_name TEXT(1000))";
		executeSql(sql);
	}

	/**
	 * Loads the SQLite JDBC driver class and opens a connection on BASEPATH; a failed connection
	 * is logged and the method returns null instead of throwing.
	 */
	private Connection connect() {
		String url = BASEPATH;
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			logger.error("failed here while loading sqlite");
			e.printStackTrace();
		}
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			logger.error("Error While Creating Connection: " + e.getMessage());
		}

		return conn;
	}

	/**
	 * Writes one row immediately without committing; it becomes durable only when a batch method
	 * or other code later commits on conn.
	 */
	public void insertRelation(String relationId, String parentId, String childrenId, String path) {
		String sql = "insert  into " + relationTableName
				+ " (relation_id,parent_id,children_id,path) VALUES (?,?,?,?)";
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, relationId);
			pstmt.setString(2, parentId);
			pstmt.setString(3, childrenId);
			pstmt.setString(4, path);
			pstmt.executeUpdate();
		} catch (SQLException exception) {
			logger.error(exception.getMessage());
		}
	}

	/**
	 * With data-model generation on, the namespace table is exported to namespaceTableX.csv before
	 * the insert, so the file lacks the row being added. The insert itself is not committed here,
	 * and a duplicate namespace_id, which breaks the primary key, is only logged.
	 */
	public void insertNamespace(String namespaceId, String namespaceURI) {

		String sql = "insert  into " + namespaceTableX + " (namespace_id,namespace_uri) VALUES (?,?)";
		String selectSql = "select * from " + namespaceTableX;
		
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selectSql)) {
			
			if(isDataModelGeneration) {
				try (CSVWriter writer = new CSVWriter(new FileWriter("namespaceTableX.csv"))) {
					// Each export starts with a two-cell marker row naming the table, written
					// ahead of the column-name row that writeAll adds.
					String[] header = ("namespaceTableX,Table").split(",");
					writer.writeNext(header);
					writer.writeAll(rs, true);
				}
			}
		}
		catch(Exception e) {
			logger.error("Error While Inserting into NameSpaceTable : " + e.getMessage());
			e.printStackTrace();
		}

		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, namespaceId);
			pstmt.setString(2, namespaceURI);
			pstmt.executeUpdate();
		} catch (SQLException exception) {
			logger.error("Error while creating prepateStatement" + exception.getCause());
		}
	}

	/**
	 * Per-table queues filled by the proxy methods; each inner list holds one row's values in the
	 * order its batch method binds them.
	 */
	ArrayList<ArrayList<String>> nodeBatchBuffer = new ArrayList<>();
	ArrayList<ArrayList<String>> attrBatchBuffer = new ArrayList<>();
	ArrayList<ArrayList<String>> nodeNameBatchBufferX = new ArrayList<>();
	ArrayList<ArrayList<String>> nodeValueBatchBufferX = new ArrayList<>();
	ArrayList<ArrayList<String>> attrBatchBufferX = new ArrayList<>();

	static {
		// Read once when the class loads: only the value "on", in any letter case, enables the CSV
		// exports; any other value or an absent key leaves them off, and an IOException is logged.
		try (InputStream input = DbWrapper.class.getClassLoader().getResourceAsStream("application.properties")) {
			Properties properties = new Properties();
			properties.load(input);
			String data_model_generation_switch = properties.getProperty("data.model.generation.switch");
			if("on".equalsIgnoreCase(data_model_generation_switch)) {
				isDataModelGeneration = true;
			}
			
		} catch (IOException ex) {
			logger.error("Error while fetchinig properties information");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Queues one row for nodeTableName. Example with COMMIT_SIZE 3: calls one to three only add,
	 * and the fourth finds size 3, adds its row and flushes all four. Rows below the threshold
	 * stay queued until insertNodeBatch is called directly.
	 */
	public void insertNodeBatchProxy(String nodeId, String parentId, String nodeName, String nodeValue, String pathname) {

		ArrayList<String> tempCollect = new ArrayList<>();
		tempCollect.add(nodeId);
		tempCollect.add(parentId);
		tempCollect.add(nodeName);
		tempCollect.add(nodeValue);
		tempCollect.add(pathname);

		if (nodeBatchBuffer.size() < COMMIT_SIZE)
			nodeBatchBuffer.add(tempCollect);
		else {
			nodeBatchBuffer.add(tempCollect);
			try {
				insertNodeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The buffer is cleared whether or not the flush succeeded, so the rows of a failed
			// batch are dropped rather than retried.
			nodeBatchBuffer.clear();
		}

	}

	/**
	 * Sends every buffered row as one batch, then commits the whole transaction, including any
	 * single-row inserts still pending on conn. It does not clear the buffer, so a direct call
	 * leaves the rows queued and the next flush would send them again.
	 */
	public void insertNodeBatch() throws SQLException {

		String sql = "insert  into " + nodeTableName
				+ " (node_id,parent_id,node_name,node_value,account_name,project_name,path_name) VALUES (?,?,?,?,?,?,?)";
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(sql);
		} catch (SQLException exception) {
			logger.error("SQL Error --:--!! " + exception.getMessage());
			exception.printStackTrace();
			throw exception;
		}

		// A buffered row holds node id, parent id, name, value and path; the proxy takes no
		// account or project name, so those columns stay empty.
		for (List<String> row : nodeBatchBuffer) {
			statement.setString(1, row.get(0));
			statement.setString(2, row.get(1));
			statement.setString(3, row.get(2));
			statement.setString(4, row.get(3));
			statement.setString(5, null);
			statement.setString(6, null);
			statement.setString(7, row.get(4));
			statement.addBatch();
		}
		statement.executeBatch();
		conn.commit();
		statement.close();
	}

	/**
	 * Same threshold rule as insertNodeBatchProxy. After a flush that did not throw, and with
	 * generation on, the whole nodeNameTableX is exported to a CSV named after the table,
	 * replacing the previous export.
	 */
	public void insertNodeNameBatchProxyX(String nodeId, String parentId, String namespaceId, String nodeName, String path) {

		ArrayList<String> tempCollect = new ArrayList<>();
		tempCollect.add(nodeId);
		tempCollect.add(parentId);
		tempCollect.add(namespaceId);
		tempCollect.add(nodeName);
		tempCollect.add(path);

		if (nodeNameBatchBufferX.size() < COMMIT_SIZE) {
			nodeNameBatchBufferX.add(tempCollect);
		} else {
			
			nodeNameBatchBufferX.add(tempCollect);
			try {
				insertNodeNameBatchX();
				if(isDataModelGeneration) {
					logger.debug("Writing Object Values into Json Format in a File : ");
					logger.debug("Logging Data storage of nodeNameTableX");
					String RetrieveSQL = "select * from " + nodeNameTableX;
					Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery(RetrieveSQL);
					
					logger.debug("Creating Writing ResultSet Data into CSV File ");
					CSVWriter writer = new CSVWriter(new FileWriter(nodeNameTableX + ".csv"));
					String [] header = ("nodeNameTableX,Table").split(",");
					writer.writeNext(header);
					writer.writeAll(rs, true);
					writer.close();
					st.close();
					
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("SQL Error --:-- " + e.getMessage());
			}
			nodeNameBatchBufferX.clear();
			
		}
	}

	/**
	 * The buffered row order is node id, parent id, namespace id, node name, path, matching the
	 * five placeholders.
	 */
	public void insertNodeNameBatchX() throws SQLException {

		String sql = "insert  into " + nodeNameTableX
				+ " (node_id,parent_id,namespace_id,node_name,path_name) VALUES (?,?,?,?,?)";
		PreparedStatement statement = null;
		
		try {
			statement = conn.prepareStatement(sql);
		} catch (SQLException exception) {
			exception.printStackTrace();
			logger.error("SQL Error --: " + exception.getMessage());
			throw exception;
		}

		for (List<String> row : nodeNameBatchBufferX) {
			statement.setString(1, row.get(0)); // Node ID 
			statement.setString(2, row.get(1)); // Parent ID
			statement.setString(3, row.get(2)); // Namespace ID
			statement.setString(4, row.get(3)); // Node Name
			statement.setString(5, row.get(4)); // Path Name
			statement.addBatch();

		}
		
		statement.executeBatch();
		conn.commit();
		statement.close();

	}

	/**
	 * Unlike the other proxies there is no threshold: every call inserts and commits its one row
	 * and, with generation on, rewrites the whole value table to CSV, so each call's cost grows
	 * with the table.
	 */
	public void insertNodeValueBatchProxyX(String nodeId, String nodeValue, String path) {

		ArrayList<String> tempCollect = new ArrayList<>();
		tempCollect.add(nodeId);
		tempCollect.add(nodeValue);
		tempCollect.add(path);

		nodeValueBatchBufferX.add(tempCollect);

		try {
			insertNodeValueBatchX();
			if(isDataModelGeneration) {
				logger.debug("Logging Data storage of NodeValueBatchX");
				String RetrieveSQL = "select * from " + nodeValueTableX;
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(RetrieveSQL);
				logger.debug("Creating Writing ResultSet Data into CSV File ");
				CSVWriter writer = new CSVWriter(new FileWriter(nodeValueTableX + ".csv"));
				String [] header = ("nodeValueTableX,Table").split(",");
				writer.writeNext(header);
				writer.writeAll(rs, true);
				writer.close();
				st.close();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		nodeValueBatchBufferX.clear();

	}
	
	/**
	 * Discards the three X buffers without writing them, so rows still queued are lost unless
	 * insertNodeNameBatchX and insertAttrBatchX run first. The node-value buffer is already empty
	 * because its proxy clears it on every call; nodeBatchBuffer and attrBatchBuffer are not
	 * touched.
	 */
	public void clearLeftOvers() {
		
		nodeValueBatchBufferX.clear();
		nodeNameBatchBufferX.clear();
		attrBatchBufferX.clear();
	
	}

	/**
	 * Its proxy calls it with one row at a time, so each call commits a single row plus any
	 * pending work on conn.
	 */
	public void insertNodeValueBatchX() throws SQLException {

		String sql = "insert  into " + nodeValueTableX + " (node_id,node_value,path_name) VALUES (?,?,?)";
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(sql);
		} catch (SQLException exception) {
			logger.error("SQL Exception while creating statement with SQL : " + sql);
			exception.printStackTrace();
			throw exception;
		}

		for (List<String> row : nodeValueBatchBufferX) {
			statement.setString(1, row.get(0));
			statement.setString(2, row.get(1));
			statement.setString(3, row.get(2));
			statement.addBatch();
		}
		statement.executeBatch();
		conn.commit();
		statement.close();

	}

	/**
	 * Single-row form of the node insert that also sets account and project names; it bypasses
	 * nodeBatchBuffer and is committed only by a later commit on conn.
	 */
	public void insertNode(String nodeId, String parentId, String nodeName, String nodeValue, String AccountName,
			String ProjectName, String pathname) {
		String sql = "insert  into " + nodeTableName
				+ " (node_id,parent_id,node_name,node_value,account_name,project_name,path_name) VALUES (?,?,?,?,?,?,?)";
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, nodeId);
			pstmt.setString(2, parentId);
			pstmt.setString(3, nodeName);
			pstmt.setString(4, nodeValue);
			pstmt.setString(5, AccountName);
			pstmt.setString(6, ProjectName);
			pstmt.setString(7, pathname);
			pstmt.executeUpdate();
		} catch (SQLException exception) {
			logger.error(exception.getMessage());
		}
	}
	
	/**
	 * Same threshold and clear-after-flush rule as the other buffered proxies; after a flush that
	 * did not throw, and with generation on, attrTableX is exported to its own CSV file.
	 */
	public void insertAttrBatchProxyX(String attrId, String nodeId, String namespaceId,String attrName, String attrValue, String path) {

		ArrayList<String> tempCollect = new ArrayList<>();
		tempCollect.add(attrId);
		tempCollect.add(nodeId);
		tempCollect.add(namespaceId);
		tempCollect.add(attrName);
		tempCollect.add(attrValue);
		tempCollect.add(path);

		if (attrBatchBufferX.size() < COMMIT_SIZE) {
			attrBatchBufferX.add(tempCollect);
		} else {
			
			attrBatchBufferX.add(tempCollect);
			try {
				insertAttrBatchX();
				if(isDataModelGeneration) {
					logger.debug("Logging Data storage of NodeValueBatchX");
					String RetrieveSQL = "select * from " + attrTableX;
					Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery(RetrieveSQL);
					logger.debug("Creating Writing ResultSet Data into CSV File ");
					CSVWriter writer = new CSVWriter(new FileWriter(attrTableX + ".csv"));
					String [] header = ("attrTableX,Table").split(",");
					writer.writeNext(header);
					writer.writeAll(rs, true);
					writer.close();
					st.close();
					
				}
			} catch (Exception e) {
				logger.error("Error while retrive/ inserting @attr_table_x : " + e.getMessage());
				e.printStackTrace();
			}
			attrBatchBufferX.clear();
		}

	}

	/**
	 * Binds all six buffered values per row and commits after the batch; on a prepare failure the
	 * exception goes back to the proxy unlogged here.
	 */
	public void insertAttrBatchX() throws SQLException {

		String sql = "insert  into " + attrTableX + " (attr_id,node_id,namespace_id,attr_name,attr_value,path_name) VALUES (?,?,?,?,?,?)";
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(sql);
		} catch (SQLException exception) {
			exception.printStackTrace();
			throw exception;
		}
		for (List<String> row : attrBatchBufferX) {
			statement.setString(1, row.get(0));  // Attribute ID
			statement.setString(2, row.get(1));  // Node ID
			statement.setString(3, row.get(2));  // Namespace ID
			statement.setString(4, row.get(3));  // Attribute Name
			statement.setString(5, row.get(4));  // Attribute Value
			statement.setString(6, row.get(5));  // Path Name
			
			statement.addBatch();
		}
		statement.executeBatch();
		conn.commit();
		statement.close();

	}

	/**
	 * Buffered path for attrTableName; it makes no CSV export, and leftovers below the threshold
	 * need a direct insertAttrBatch call.
	 */
	public void insertAttrBatchProxy(String attrId, String nodeId, String attrName, String attrValue, String path) {

		ArrayList<String> tempCollect = new ArrayList<>();
		tempCollect.add(attrId);
		tempCollect.add(nodeId);
		tempCollect.add(attrName);
		tempCollect.add(attrValue);
		tempCollect.add(path);

		if (attrBatchBuffer.size() < COMMIT_SIZE) {
			attrBatchBuffer.add(tempCollect);
		} else {
			
			attrBatchBuffer.add(tempCollect);
			try {
				insertAttrBatch();
			} catch (Exception e) {
				logger.error("Error in insertingNodeBatch : " + e.getMessage());
				e.printStackTrace();
			}
			attrBatchBuffer.clear();
		}

	}

	public void insertAttrBatch() throws SQLException {

		String sql = "insert  into " + attrTableName + " (attr_id,node_id,attr_name,attr_value,path_name) VALUES (?,?,?,?,?)";
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(sql);
		} catch (SQLException exception) {
			exception.printStackTrace();
			throw exception;
		}
		for (List<String> row : attrBatchBuffer) {
			statement.setString(1, row.get(0));
			statement.setString(2, row.get(1));
			statement.setString(3, row.get(2));
			statement.setString(4, row.get(3));
			statement.setString(5, row.get(4));
			statement.addBatch();
		}
		statement.executeBatch();
		conn.commit();
		statement.close();

	}

	/**
	 * Immediate single-row insert into attrTableName without committing; a SQLException is logged
	 * and not thrown.
	 */
	public void insertAttr(String attrId, String nodeId, String attrName, String attrValue, String path) {
		String sql = "insert  into " + attrTableName
				+ " (attr_id,node_id,attr_name,attr_value,path_name) VALUES (?,?,?,?,?)";

		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, attrId);
			pstmt.setString(2, nodeId);
			pstmt.setString(3, attrName);
			pstmt.setString(4, attrValue);
			pstmt.setString(5, path);
			pstmt.executeUpdate();

		} catch (SQLException exception) {
			logger.error("Error while creating prepare statement with attrTableName : " + exception.getMessage());
		}
	}

	/**
	 * The selectAll helpers print a whole table to standard output through queryDatabase.
	 */
	public void selectAllFromNodeTable() {
		String sql = "select * from " + nodeTableName;
		queryDatabase(sql);
	}

	public void selectAllFromAttrTable() {
		String sql = "select * from " + attrTableName;
		queryDatabase(sql);
	}

	public void selectAllFromRelationTable() {
		String sql = "select * from " + relationTableName;
		queryDatabase(sql);
	}

	/**
	 * Prints each value followed by a tab and a pipe with no line break between rows, so all rows
	 * appear on one line; JDBC columns are numbered from 1, hence i + 1.
	 */
	public void queryDatabase(String sql) {
		try (Statement stmt = conn.createStatement()) {
			try (ResultSet rs = stmt.executeQuery(sql)) {
				// loop through the result set
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				while (rs.next()) {
					for (int i = 0; i < columnCount; i++) {
						System.out.print(rs.getString(i + 1) + "\t|");
					}
				}
			}
		} catch (SQLException exception) {
			logger.error("Error : " + exception.getMessage());
		}
	}

	// First row holds the column names, the following rows the values
	public ArrayList<ArrayList<String>> queryDatabaseToList(String sql) {

		// On an SQL error the list returned holds whatever was gathered before it, possibly only
		// the header row or nothing. Example: two columns and three result rows give four lists of
		// two strings.
		ArrayList<ArrayList<String>> listOfList = new ArrayList<ArrayList<String>>();
		try (Statement stmt = conn.createStatement()) {
			try (ResultSet rs = stmt.executeQuery(sql)) {
				// loop through the result set
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();

				ArrayList<String> columnNames = new ArrayList<String>();

				for (int i = 0; i < columnCount; i++) {
					columnNames.add(rsmd.getColumnName(i + 1));
				}

				listOfList.add(columnNames);

				while (rs.next()) {
					ArrayList<String> row = new ArrayList<String>();
					for (int i = 0; i < columnCount; i++) {
						row.add(rs.getString(i + 1));
					}

					listOfList.add(row);
				}
			}
		} catch (SQLException exception) {
			logger.error("Error : " + exception.getMessage());
		}

		return listOfList;
	}

	/**
	 * Runs the statement text as given through executeUpdate, so it is meant for updates or DDL;
	 * any SQLException is logged and swallowed.
	 */
	public void executeDatabase(String sql) {

		// The update is not committed by this method.
		try (Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		} catch (SQLException exception) {
			logger.error("SQL Error : " + exception.getMessage());
		}
	}
}
