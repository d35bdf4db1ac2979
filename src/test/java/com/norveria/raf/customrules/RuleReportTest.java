/*
 * Runs one rule per test, most against a temporary copy of orders-sapi prepared once for the
 * class, and checks that the expected findings appear among the issues the rule returns. The
 * helpers match an issue by its exact file-name field and a substring of its observation, or also
 * by an exact recommendation; extra issues never fail a test. Several tests also build small
 * in-memory maps of path to content, or write files into a per-test temporary folder, to reach
 * edge cases such as counts just over a limit, malformed XML or state left over between files.
 */
package com.norveria.raf.customrules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norveria.raf.ExampleProjects;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.project.DefaultReviewProject;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each rule reports its finding on the example project orders-sapi, as the rule processor hands
 * the project's files to it. RuleQuietTest shows the rules quiet on a project without findings.
 */
public class RuleReportTest {

	/**
	 * Shared by every test and built once; tests never hand its map to a rule directly but take a
	 * fresh copy through getResourceMapClone, so a rule that edits its map cannot affect a later
	 * test.
	 */
	private static DefaultReviewProject project;

	/**
	 * Written in full because the import of com.norveria.raf.rule.Rule already claims the simple
	 * name Rule here; JUnit gives each test a new folder and deletes it afterwards.
	 */
	@org.junit.Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void buildTableModel() throws Exception {
		String path = ExampleProjects.copy("orders-sapi");
		// Runs on the copy's src/main/mule folder before DefaultReviewProject reads the files, so
		// any files it adds to the copy are read in as well.
		Utilities.BuildProjectXML(path + "/src/main/mule");
		project = new DefaultReviewProject(path);
	}

	/**
	 * Runs the rule on a fresh copy of the shared project map and returns every issue, for tests
	 * that inspect the list themselves.
	 */
	private static List<Issue> review(Rule rule) {
		return rule.process(project.getResourceMapClone());
	}

	private static void assertReports(Rule rule, String fileName, String... observations) {
		assertReports(rule, project.getResourceMapClone(), fileName, observations);
	}

	/**
	 * Passes only if each given text is contained in the observation of at least one issue whose
	 * file-name field equals fileName; with no texts given it always passes, and unmatched issues
	 * are ignored.
	 */
	private static void assertReports(Rule rule, HashMap<String, String> resources, String fileName, String... observations) {
		List<Issue> issues = rule.process(resources);
		for (String observation : observations) {
			// fileName is compared whole, so it must be the exact value the rule stored, which
			// some rules fill with a flow name, a combined label or All_project_files, as tests
			// below show.
			if (issues.stream().noneMatch(issue -> issue.getFileName().equals(fileName) && issue.getObservation().contains(observation))) {
				// The message gives how many issues the rule returned, to tell a silent rule from
				// one that reported something else.
				fail("'" + observation + "' not reported on " + fileName + " among " + issues.size() + " issues");
			}
		}
	}

	/**
	 * All three conditions must hold on one issue: file name and recommendation match exactly,
	 * while the observation only has to contain the text.
	 */
	private static void assertRecommends(Rule rule, String fileName, String observation, String recommendation) {
		assertTrue(review(rule).stream().anyMatch(issue -> issue.getFileName().equals(fileName)
				&& issue.getObservation().contains(observation) && issue.getRecommendation().equals(recommendation)));
	}

	/**
	 * For example elements(3, "<logger/>") gives "<logger/><logger/><logger/>", used to build a
	 * flow of a chosen length.
	 */
	private static String elements(int count, String element) {
		return String.join("", Collections.nCopies(count, element));
	}

	/**
	 * Writes UTF-8 text under this test's temporary folder, creating missing parent folders, and
	 * returns the file's path; callers pair that path with empty content in the map, so the text
	 * exists only on disk.
	 */
	private String write(String path, String content) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	/**
	 * Reads arguments as path, content pairs, so resources("a.xml", "<mule/>") maps a.xml to
	 * <mule/>; a repeated path keeps its last content, and an odd count throws
	 * ArrayIndexOutOfBoundsException on the final path.
	 */
	private static HashMap<String, String> resources(String... pathsAndContents) {
		HashMap<String, String> resources = new HashMap<String, String>();
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			resources.put(pathsAndContents[i], pathsAndContents[i + 1]);
		}
		return resources;
	}

	@Test
	public void abandonedOrOrphanedFlowsCheck() {
		assertReports(new AbandonedOrOrphanedFlowsCheck(), "legacy-api.xml", "Found unused sub-flow : example-hello-subflow");
		// A Mule file holding only a sockets listener config and no flows must give no issue.
		assertTrue(new AbandonedOrOrphanedFlowsCheck().process(resources("/p/src/main/mule/a.xml",
				"<mule><sockets:listener-config name=\"Sockets_Listener_config\"/></mule>")).isEmpty());
	}

	@Test
	public void accidentalConsumptionOfStreamCheck() {
		assertReports(new AccidentalConsumptionOfStreamCheck(), "orders.xml", "Found loss in streaming against 'Database Select'");
	}

	@Test
	public void appRegistryCheck() {
		assertReports(new AppRegistryCheck(), "orders.xml", "Found app.registry in the flow");
		// Counting entries before and after shows the rule neither adds nor removes entries of the
		// map it is handed.
		HashMap<String, String> resources = project.getResourceMapClone();
		int files = resources.size();
		new AppRegistryCheck().process(resources);
		assertEquals(files, resources.size());
		assertTrue(new AppRegistryCheck().process(resources("/p/src/main/mule/a.xml", "<mule/>")).isEmpty());
	}

	@Test
	public void asyncInsideAsyncCheck() {
		assertRecommends(new AsyncInsideAsyncCheck(), "order-sync.xml", "Async inside Async is Present", "Change the Flow : nightlySyncFlow");
	}

	@Test
	public void asyncInsideAsyncCheckDoesNotCarryOverToTheNextFile() {
		// Only nested.xml holds an async inside an async; exactly one issue, on that file, shows
		// nothing found in one file is counted toward the next. HashMap order is not fixed, so
		// this must hold whichever file is visited first.
		List<Issue> issues = new AsyncInsideAsyncCheck().process(resources(
				"/p/src/main/mule/nested.xml", "<mule><flow doc:id=\"1\" name=\"nested-flow\"><async><async/></async></flow></mule>",
				"/p/src/main/mule/plain.xml", "<mule><flow doc:id=\"2\" name=\"plain-flow\"><async/></flow></mule>",
				"/p/src/main/mule/single.xml", "<mule><flow doc:id=\"3\" name=\"single-flow\"><async/></flow></mule>"));
		assertEquals(1, issues.size());
		assertEquals("nested.xml", issues.get(0).getFileName());
	}

	@Test
	public void asynchronousThrottlingInQueueCheck() {
		assertReports(new AsynchronousThrottlingInQueueCheck(), "order-events.xml", "Asynchronous Throttling in queue");
		// A publish-consume carrying AMQ_SCHEDULED_DELAY, with the text request-reply also in the
		// file, must make the synchronous observation the first issue.
		List<Issue> issues = new AsynchronousThrottlingInQueueCheck().process(resources(
				"/p/src/main/mule/a.xml", "<mule><jms:publish-consume><jms:properties>AMQ_SCHEDULED_DELAY</jms:properties></jms:publish-consume> request-reply</mule>"));
		assertEquals("Synchronous Throttling in queue", issues.get(0).getObservation());
	}

	@Test
	public void autoArchivalCheck() {
		// Both listener kinds in the same file must each be reported.
		assertReports(new AutoArchivalCheck(), "file-flows.xml", "No auto-archival in 'file:listener'", "No auto-archival in 'sftp:listener'");
	}

	@Test
	public void autoDeleteCheck() {
		assertReports(new AutoDeleteCheck(), "file-flows.xml", "No auto-delete in 'file:listener'", "No auto-delete in 'sftp:listener'");
	}

	@Test
	public void batchInAsyncCheck() {
		assertReports(new BatchInAsyncCheck(), "order-sync.xml", "Batch job inside Async : order-sync-batch");
	}

	@Test
	public void checkLoggerWithPayload() {
		assertReports(new CheckLoggerWithPayload(), "orders.xml", "Logger prints payload : #[payload]");
	}

	@Test
	public void checkLoggingAndAuditingFlowReferences() {
		assertReports(new CheckLoggingAndAuditingFlowReferences(), "orders.xml",
				"Main flow 'orders-main' has no flow-ref to a logging flow", "Main flow 'orders-main' has no flow-ref to an auditing flow");
	}

	@Test
	public void checkPrivatePortHTTPOnSystemAndProcessLayer() {
		assertReports(new CheckPrivatePortHTTPOnSystemAndProcessLayer(), "global-config.xml", "does not use a private port, port : 8081");
	}

	@Test
	public void checkPropertiesFile() {
		// A mule file next to a properties file under src/test/resources gives an issue whose
		// file-name field is All_project_files.
		List<Issue> issues = new CheckPropertiesFile().process(resources(
				"/p/src/main/mule/a.xml", "<mule/>", "/p/src/test/resources/test.properties", "a=b"));
		assertEquals("All_project_files", issues.get(0).getFileName());
		// A lone YAML file under src/main/resources gives no issue.
		assertTrue(new CheckPropertiesFile().process(resources("/p/src/main/resources/config.yaml", "a: b")).isEmpty());
	}

	@Test
	public void checkThrottlingInDatabase() {
		assertReports(new CheckThrottlingInDatabase(), "orders.xml", "Database Select [ Select Orders ]");
	}

	@Test
	public void commentsCheck() {
		assertReports(new CommentsCheck(), "order-events.xml", "No comments found in the file");
		// Besides the finding on order-events.xml, the check must report nothing at all for
		// orders.xml.
		assertFalse(review(new CommentsCheck()).stream().anyMatch(issue -> issue.getFileName().equals("orders.xml")));
	}

	@Test
	public void componentNamingConventionCheck() {
		assertReports(new ComponentNamingConventionCheck(), "orders.xml", "naming convention not followed for 'Logger'");
		// The observation for nightlySyncFlow must match exactly and carry the status OPEN.
		assertTrue(review(new ComponentNamingConventionCheck()).stream().anyMatch(issue -> issue.getFileName().equals("order-sync.xml")
				&& issue.getObservation().equals("nightlySyncFlow is not a proper flow name") && issue.getStatus().equals("OPEN")));
	}

	@Test
	public void configurationsInSeparateFileCheck() {
		assertReports(new ConfigurationsInSeparateFileCheck(), "orders.xml", "Flow source files contains Configs");
	}

	@Test
	public void contentLengthCheck() {
		assertReports(new ContentLengthCheck(), "orders.xml", "Flow length is more than 10 components");
		// Eleven loggers, one more than the ten named in the observation, trip the check in
		// long-flow while short-flow's single logger does not, so exactly one issue results.
		assertEquals(1, new ContentLengthCheck().process(resources("/p/src/main/mule/a.xml", "<mule><flow name=\"long-flow\">"
				+ elements(11, "<logger/>") + "</flow><flow name=\"short-flow\"><logger/></flow></mule>")).size());
	}

	@Test
	public void databaseConnectionPoolingCheck() {
		assertReports(new DatabaseConnectionPoolingCheck(), "global-config.xml", "DataBase Pooling is not configured");
	}

	@Test
	public void dataWeaveCheck() {
		assertReports(new DataWeaveCheck(), "OrderMapping.dwl", "file structure is not correct", "file-name isn't in small case", "Name is not sperated by hypen");
		// For transform findings the file-name field holds the file and the sub-flow joined by a
		// colon, and the helper compares that whole string.
		assertReports(new DataWeaveCheck(), "file-flows.xml: transform-order-file-subflow", "Transform Message has more than 10 dataweave lines");
	}

	@Test
	public void duplicatePropertiesInPropertiesFileCheck() {
		assertReports(new DuplicatePropertiesInPropertiesFileCheck(), "config.properties", "Foud Duplicate Properties: [orders.page.size].");
	}

	@Test
	public void emptyAttributesCheck() {
		assertReports(new EmptyAttributesCheck(), "orders.xml", "Empty/Unset Attributes \t[message]=");
	}

	@Test
	public void emptyCodeCheck() {
		assertReports(new EmptyCodeCheck(), "empty-flows.xml", "empty file");
	}

	@Test
	public void emptyFileCheck() {
		assertReports(new EmptyFileCheck(), "order-response.dwl", "Empty File");
	}

	@Test
	public void emptyPropertiesCheck() {
		assertReports(new EmptyPropertiesCheck(), "config.properties", "Empty Property Value \t[orders.retry.count]=");
	}

	@Test
	public void encryptedKeysCheck() throws IOException {
		assertReports(new EncryptedKeysCheck(), "config.properties", "Found Sensitive data : sftp.password was not in encrypted manner");
		// No observation may mention sftpSecret from the example project.
		assertFalse(review(new EncryptedKeysCheck()).stream().anyMatch(issue -> issue.getObservation().contains("sftpSecret")));
		// The YAML holds a key password whose value is a nested file mapping, and an sftp.password
		// in plain text; a sensitive-property finding on password must appear.
		String yaml = write("p/src/main/resources/config.yaml", "password:\n  file: secret.txt\nsftp:\n  password: plain\n");
		assertReports(new EncryptedKeysCheck(), resources(yaml, ""), "config.yaml", "Found Sensitive property 'password' was not in encrypted manner");
	}

	@Test
	public void encryptedKeysMuleArtifactExistenceCheck() throws IOException {
		List<Issue> issues = review(new EncryptedKeysMuleArtifactExistenceCheck());
		// db.password is listed in mule-artifact.json, inventory.client_secret is not
		assertEquals(1, issues.size());
		assertTrue(issues.get(0).getObservation().startsWith("Found Encrypted data : inventory.client_secret,"));

		// a project below a folder named src
		File projectBelowSrc = new File(folder.getRoot(), "src/orders-sapi");
		FileUtils.copyDirectory(new File("examples/orders-sapi"), projectBelowSrc);
		// Reading through DefaultReviewProject gives real absolute paths with an extra src segment
		// above the project, and the count must still be exactly one.
		assertEquals(1, new EncryptedKeysMuleArtifactExistenceCheck().process(new DefaultReviewProject(projectBelowSrc.getPath()).getResourceMapClone()).size());

		// a descriptor without secureProperties, and an encrypted key in YAML
		write("p/mule-artifact.json", "{ \"minMuleVersion\": \"4.4.0\" }");
		String yaml = write("p/src/main/resources/config.yaml", "db:\n  password: \"![Kx9sL2mQ0vPz]\"\n");
		// The expected file-name field is only config.yaml, although the map key is the file's
		// full path.
		assertReports(new EncryptedKeysMuleArtifactExistenceCheck(), resources(yaml, ""), "config.yaml", "Found Encrypted data on : db.password,");
	}

	@Test
	public void enqueueDequeueInSameFlowCheck() {
		assertReports(new EnqueueDequeueInSameFlowCheck(), "order-events.xml", "Enqueue and Dequeue in same flow");
		Issue issue = review(new EnqueueDequeueInSameFlowCheck()).get(0);
		// Severity and status are joined with a space so one assertion checks both on the first
		// issue.
		assertEquals("MINOR OPEN", issue.getSeverity() + " " + issue.getStatus());
	}

	@Test
	public void exceptionFlowCheck() {
		// This rule's file-name field is the label Exception handler, not a file name.
		assertReports(new ExceptionFlowCheck(), "Exception handler", "Exception is not handled");
	}

	@Test
	public void exceptionNameCheck() {
		assertReports(new ExceptionNameCheck(), "orders.xml", "exception-handler name : orders-error-handler and doc name : ");
	}

	@Test
	public void exceptionStrategyCheck() {
		assertReports(new ExceptionStrategyCheck(), "orders-main", "flow 'orders-main' does not contain exception-stratergy");
		// a flow written on one line, its listener the only child
		assertReports(new ExceptionStrategyCheck(), "legacy-ping-flow", "flow 'legacy-ping-flow' does not contain exception-stratergy");
		// the doc:id of orders-main is no flow
		assertFalse(review(new ExceptionStrategyCheck()).stream().anyMatch(issue -> issue.getObservation().contains("4e5dd5b1-d85f-4bf7-9998-739a3386aedf")));
	}

	@Test
	public void fileBackupCheck() {
		assertReports(new FileBackupCheck(), "file-flows.xml", "Auto Archival of Data");
	}

	@Test
	public void flowLengthOfSubFlowCheck() {
		assertReports(new FlowLengthOfSubFlowCheck(), "file-flows.xml", "Sub-Flow length is more than 8 components");
		assertEquals(1, new FlowLengthOfSubFlowCheck().process(resources("/p/src/main/mule/a.xml", "<mule><sub-flow name=\"long-subflow\">"
				+ elements(9, "<logger/>") + "</sub-flow><sub-flow name=\"short-subflow\"><logger/></sub-flow></mule>")).size());
	}

	@Test
	public void flowRefCallsMainFlowWithoutErrorHandlerCheck() {
		// Here the file-name field is the main flow's name, and the second case below expects
		// a-main in the same way.
		assertReports(new FlowRefCallsMainFlowWithoutErrorHandlerCheck(), "sftp-pickup-flow",
				"Main Flow: sftp-pickup-flow and referce to :transform-order-file-subflow sub-flow");
		// a main flow written without whitespace, and a later flow that calls the same sub-flow
		assertReports(new FlowRefCallsMainFlowWithoutErrorHandlerCheck(), resources("/p/src/main/mule/a.xml",
				"<mule><flow name=\"a-main\"><http:listener/><flow-ref name=\"shared-subflow\"/></flow><flow name=\"b-flow\"><logger/>"
						+ "<flow-ref name=\"shared-subflow\"/></flow><sub-flow name=\"shared-subflow\"><logger/></sub-flow></mule>"),
				"a-main", "Main Flow: a-main and referce to :shared-subflow sub-flow");
	}

	@Test
	public void flowRefNameCheck() {
		assertReports(new FlowRefNameCheck(), "orders.xml", "Flow Ref name : Get Order is not matched");
	}

	@Test
	public void flowVariableNameCheck() {
		assertReports(new FlowVariableNameCheck(), "order-sync.xml", "Run_Date is used as variable name");
	}

	@Test
	public void globalConfigCheck() {
		assertReports(new GlobalConfigCheck(), "orders.xml", "Global configuration [ JMS_Config ] found outside global-config.xml");
	}

	@Test
	public void globalXMLCheck() {
		// This rule files its finding under All_project_files rather than under a real file name.
		assertReports(new GlobalXMLCheck(), "All_project_files", "Global configuration file global-config.xml not found in src/main/mule");
	}

	@Test
	public void hardCodingRuleCheck() {
		assertReports(new HardCodingRuleCheck(), "global-config.xml", "Hard coded value \t[host]=0.0.0.0");
		assertFalse(review(new HardCodingRuleCheck()).stream().anyMatch(issue -> issue.getObservation().contains("db.password")));
	}

	@Test
	public void hTTPListenerConfigCheck() {
		assertReports(new HTTPListenerConfigCheck(), "legacy-api.xml", "refers to config [ Legacy_Listener_config ] which is not a declared");
		assertFalse(review(new HTTPListenerConfigCheck()).stream().anyMatch(issue -> issue.getFileName().equals("orders.xml")));
	}

	@Test
	public void hTTPRequesterClientIDSecretCheck() {
		assertReports(new HTTPRequesterClientIDSecretCheck(), "orders.xml", "[ Request Inventory ] in get:\\orders:orders-config does not send both");
	}

	@Test
	public void hTTPSEnableCheck() {
		assertReports(new HTTPSEnableCheck(), "global-config.xml", "does not use HTTPS");
	}

	@Test
	public void identifyingWatermarkCheck() {
		assertReports(new IdentifyingWatermarkCheck(), "file-flows.xml", "Watermark is not set on file:listener", "Watermark is not set on sftp:listener");
	}

	@Test
	public void integrationExampleCheck() {
		assertReports(new IntegrationExampleCheck(), "legacy-api.xml", "sub-flow 'example-hello-subflow' looks like example or sample code");
	}

	@Test
	public void logDebugCategoryPackageFormatCheck() {
		assertReports(new LogDebugCategoryPackageFormatCheck(), "orders.xml", "DEBUG logger category not in package format : Orders");
	}

	@Test
	public void mainProjectNameCheck() {
		assertReports(new MainProjectNameCheck(), "pom.xml", "Main file is not named after the project [ orders-sapi ]");
	}

	@Test
	public void maxConcurrencyCheck() {
		assertReports(new MaxConcurrencyCheck(), "orders.xml", "flow 'orders-main' does not set maxConcurrency");
		// The count covers the whole example project, so changing the example Mule files can
		// change it.
		assertEquals(5, review(new MaxConcurrencyCheck()).size());
	}

	@Test
	public void multipleUsageOfAPIkitCheck() {
		assertReports(new MultipleUsageOfAPIkitCheck(), "legacy-api.xml", "Multiple usage of APIkit router");
		// Both files must be reported, not only one of them.
		assertReports(new MultipleUsageOfAPIkitCheck(), "orders.xml", "Multiple usage of APIkit router");
	}

	@Test
	public void multipleUsageOfPayloadCheck() {
		assertReports(new MultipleUsageOfPayloadCheck(), "orders.xml", "Multiple Usage of Set-Payload in the same flow/sub-flow");
	}

	@Test
	public void munitValidationCheck() {
		assertReports(new MunitValidationCheck(), "orders-test-suite.xml", "Test Flow : OrdersMainTest is not properly named");
		// The file-name field carries the test file name followed by the expression, so the helper
		// is given that whole string.
		assertReports(new MunitValidationCheck(), "orders-test-suite.xml, on Expression : #[MunitTools::notNullValue()]", "Message tag is not present");
	}

	@Test
	public void nestedAsyncCheck() {
		assertReports(new NestedAsyncCheck(), "order-sync.xml", "Nested Async");
	}

	@Test
	public void payloadCheck() {
		assertReports(new PayloadCheck(), "orders.xml", "#[payload] is the value of set-payload");
	}

	@Test
	public void payloadRuleCheck() {
		assertReports(new PayloadRuleCheck(), "orders.xml", "Payload copy made as String \t[value]=#[payload as String]");
	}

	@Test
	public void propertyVariableNameCheck() {
		Issue issue = review(new PropertyVariableNameCheck()).get(0);
		// File name, observation, severity and status of the first issue are joined into one
		// string so a single comparison checks all four.
		assertEquals("file-flows.xml: Content_Type is used as property MINOR OPEN",
				issue.getFileName() + ": " + issue.getObservation() + " " + issue.getSeverity() + " " + issue.getStatus());
	}

	@Test
	public void queueAcknowledgeTransactionHandlingCheck() {
		assertReports(new QueueAcknowledgeTransactionHandlingCheck(), "order-events.xml",
				"Message Acknowledgement is not configured in jms:listener", "Transactional Actions were not Handled on JMS jms:publish");
	}

	@Test
	public void reconnectionStratergyCheck() {
		// The recommendation must name the flow that holds the listener.
		assertRecommends(new ReconnectionStratergyCheck(), "file-flows.xml", "Reconnection is not set to sftp:listener", "Modify the sftp:listener - connector in Flow : sftp-pickup-flow");
	}

	@Test
	public void recursiveFlowReferenceCheck() {
		assertReports(new RecursiveFlowReferenceCheck(), "order-events.xml", "Found Recursive Flow-Ref 'notify-customer-subflow'");
		// The same rule also reports the flow-name observation on order-sync.xml.
		assertReports(new RecursiveFlowReferenceCheck(), "order-sync.xml", "nightlySyncFlow is not a proper flow name");
		// A flow that references itself directly is the smallest recursive case and must be
		// reported.
		assertReports(new RecursiveFlowReferenceCheck(), resources("/p/src/main/mule/a.xml", "<mule><flow name=\"loop-flow\"><flow-ref name=\"loop-flow\"/></flow></mule>"),
				"a.xml", "Found Recursive Flow-Ref 'loop-flow'");
	}

	@Test
	public void securePropertyPlaceholderCheck() {
		assertReports(new SecurePropertyPlaceholderCheck(), "All_project_files", "Secure Property Placeholder is not implemeted");
		// A mule file cut off before it is well-formed must still lead to the All_project_files
		// finding.
		assertReports(new SecurePropertyPlaceholderCheck(), resources("/p/src/main/mule/a.xml", "<mule><flow"),
				"All_project_files", "Secure Property Placeholder is not implemeted");
	}

	@Test
	public void streamingCheck() {
		assertReports(new StreamingCheck(), "orders.xml", "StreamingCheck is not enable");
	}

	@Test
	public void successiveLoggersCheck() {
		assertReports(new SuccessiveLoggersCheck(), "orders.xml", "Successive Loggers");
		// A set-payload between two loggers means they must not be reported as successive.
		assertTrue(new SuccessiveLoggersCheck().process(resources("/p/src/main/mule/a.xml",
				"<mule><flow name=\"f\">\n<logger/>\n<set-payload value=\"1\"/>\n<logger/>\n</flow></mule>")).isEmpty());
	}

	@Test
	public void synchronusCheck() {
		assertReports(new SynchronusCheck(), "order-events.xml", "SynchronusCheck Enabled");
	}

	@Test
	public void threadCheck() {
		assertReports(new ThreadCheck(), "orders.xml", "Thread.sleep is present");
	}

	@Test
	public void timeStampInsideAsyncCheck() {
		assertReports(new TimeStampInsideAsyncCheck(), "order-sync.xml", "now() used inside Async in set-variable");
	}

	@Test
	public void transferTheResponseWithoutTransformationCheck() {
		// In Java source the doubled backslash stands for one, so the expected flow name is
		// get:\orders:orders-config.
		assertReports(new TransferTheResponseWithoutTransformationCheck(), "orders.xml", "Response of 'http:request' in 'get:\\orders:orders-config' is passed on");
	}

	@Test
	public void tryCatchTryContinueCheck() {
		assertReports(new TryCatchTryContinueCheck(), "orders.xml", "try 'Try' in 'get:\\orders:orders-config' has no error-handler");
		// The second finding is for a try that has an error-handler, so it exercises the
		// on-error-continue branch rather than the missing-handler one.
		assertReports(new TryCatchTryContinueCheck(), "order-events.xml", "try 'Try Notify' in 'order-events-flow' uses on-error-continue");
	}

	@Test
	public void unusedAndForeverEmptyVariablesCheck() {
		assertReports(new UnusedAndForeverEmptyVariablesCheck(), "orders.xml", "Found Empty Variables 'orderStatus'", "Found Unused variable 'orderService'");
		// originalPayload from the example project must not be reported.
		assertFalse(review(new UnusedAndForeverEmptyVariablesCheck()).stream().anyMatch(issue -> issue.getObservation().contains("originalPayload")));
	}

	@Test
	public void unUsedOrDuplicateGlobalConfigCheck() {
		// The duplicate finding lists the config names inside a second pair of brackets, which the
		// expected text reproduces exactly.
		assertReports(new UnUsedOrDuplicateGlobalConfigCheck(), "global-config.xml", "Found UnUsed Global Config [ Stock_Request_config ]",
				"Found Duplicate Global Configuration on [ [Stock_Request_config, Inventory_Request_config] ]");
	}

	@Test
	public void unusedPropertiesInPropertiesFileCheck() {
		assertReports(new UnusedPropertiesInPropertiesFileCheck(), "config.properties", "Unused Property : http.port");
		// db.password must not be reported as unused.
		assertFalse(review(new UnusedPropertiesInPropertiesFileCheck()).stream().anyMatch(issue -> issue.getObservation().contains("db.password")));
		// A property defined with spaces around the equals sign and used through ${orders.timeout}
		// in a mule file must give no issue.
		assertTrue(new UnusedPropertiesInPropertiesFileCheck().process(resources("/p/src/main/resources/a.properties", "orders.timeout = 30",
				"/p/src/main/mule/a.xml", "<mule><flow name=\"f\"><logger message=\"${orders.timeout}\"/></flow></mule>")).isEmpty());
	}

	@Test
	public void wsdlNameCheck() {
		assertReports(new WsdlNameCheck(), "OrderService.wsdl", "file structure is not correct", "file name is not in small case");
	}
}
