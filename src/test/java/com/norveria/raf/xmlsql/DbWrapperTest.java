/*
 * Builds the table model of a copied example project once, then checks the CSV snapshots written
 * to the working folder, a custom query export, a rebuild and buffered node inserts. All tests
 * share the static wrapper Utilities.dbw and the snapshot files, so the flag and build in the
 * class setup must run before any test does.
 */
package com.norveria.raf.xmlsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norveria.raf.ExampleProjects;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table model of orders-sapi, built with the data model snapshots switched on.
 */
public class DbWrapperTest {

	/**
	 * Snapshot files written to the current working folder, including custom.csv, which
	 * writeCustomValuesToCSV produces.
	 */
	private static final String[] FILES = { "namespaceTableX.csv", "node_name_table_x.csv", "node_value_table_x.csv", "attr_table_x.csv", "custom.csv" };

	private static String muleFolder;

	@BeforeClass
	public static void buildTableModel() throws Exception {
		for (String file : FILES) {
			// Deleting leftover files first keeps output from an earlier run from passing the
			// assertions.
			new File(file).delete();
		}
		// as data.model.generation.switch=on in application.properties sets it
		DbWrapper.isDataModelGeneration = true;
		muleFolder = ExampleProjects.copy("orders-sapi") + "/src/main/mule";
		// The flag is set before this build because the snapshots are written while the model is
		// built.
		Utilities.BuildProjectXML(muleFolder);
	}

	@AfterClass
	public static void removeFiles() {
		for (String file : FILES) {
			new File(file).delete();
		}
	}

	@Test
	public void snapshotsOfTheTablesAreWrittenToTheWorkingFolder() throws Exception {
		assertTrue(Files.readAllLines(Paths.get("namespaceTableX.csv")).get(0).startsWith("\"namespaceTableX\",\"Table\""));
		List<String> nodeNames = Files.readAllLines(Paths.get("node_name_table_x.csv"));
		// Each snapshot starts with a row naming the table with the marker Table, followed by a
		// row of quoted column headers.
		assertEquals("\"nodeNameTableX\",\"Table\"", nodeNames.get(0));
		assertEquals("\"node_id\",\"parent_id\",\"namespace_id\",\"node_name\",\"account_name\",\"project_name\",\"path_name\"", nodeNames.get(1));
		assertTrue(nodeNames.stream().anyMatch(row -> row.contains("\"flow\"")));
		assertTrue(Files.readAllLines(Paths.get("node_value_table_x.csv")).get(1).startsWith("\"node_id\",\"node_value\""));
		assertTrue(Files.readAllLines(Paths.get("attr_table_x.csv")).stream().anyMatch(row -> row.contains("\"doc-id\"") || row.contains("\"config-ref\"")));
	}

	@Test
	public void writeCustomValuesToCSVWritesTheQueryRows() throws Exception {
		Utilities.dbw.writeCustomValuesToCSV("select distinct node_name from node_name_table_x where node_name like 'set-pay%'");
		// One header line plus one data row: the project is expected to hold a single distinct
		// node name starting with set-pay.
		assertEquals(2, Files.readAllLines(Paths.get("custom.csv")).size());
		assertEquals("\"node_name\"", Files.readAllLines(Paths.get("custom.csv")).get(0));
	}

	@Test
	public void aSecondBuildStoresTheNamespacesAgain() {
		Utilities.BuildProjectXML(muleFolder);
		// After rebuilding the same folder, the namespace table is expected to hold more than one
		// row again.
		assertTrue(Utilities.dbw.queryDatabaseToList("select namespace_uri from namespace_table_x").size() > 1);
	}

	@Test
	public void bufferedNodeRowsAreWrittenWhenTheBufferIsFull() {
		DbWrapper dbw = Utilities.dbw;
		dbw.nodeTableName = "node_table";
		dbw.createNewNodeTable();
		// A commit size of 1 makes each proxied insert write out at once, so n2 can be queried
		// without any explicit commit.
		dbw.setCOMMIT_SIZE(1);
		dbw.insertNodeBatchProxy("n1", "0", "flow", "", "/p/a.xml");
		dbw.insertNodeBatchProxy("n2", "n1", "logger", "", "/p/a.xml");
		// The size is set back to 5 for later inserts through the shared wrapper. The row for n2
		// is read at index 1, since the result list carries an entry before the data rows.
		dbw.setCOMMIT_SIZE(5);
		assertEquals(Arrays.asList("n2", "n1", "logger", "/p/a.xml"), dbw.queryDatabaseToList(
				"select node_id, parent_id, node_name, path_name from node_table where node_id = 'n2'").get(1));
	}
}
