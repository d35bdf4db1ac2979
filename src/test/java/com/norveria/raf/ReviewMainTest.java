/*
 * Drives the review end to end through ReviewMain.main on a copied example project, checking the
 * CSV header and two known rows. It also checks that a rule processor with DefaultRule added ahead
 * of AppRegistryCheck still returns AppRegistryCheck's finding, and that too few arguments print
 * usage text.
 */
package com.norveria.raf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norveria.raf.customrules.AppRegistryCheck;
import com.norveria.raf.project.DefaultReviewProject;
import com.norveria.raf.rule.DefaultRule;
import com.norveria.raf.ruleprocessor.DefaultRuleProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReviewMainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reviewsLocalProjectIntoCsv() throws Exception {
		String csv = folder.getRoot() + "/issues.csv";
		// The first argument is the project folder and the second the CSV file to write.
		ReviewMain.main(new String[] { ExampleProjects.copy("orders-sapi"), csv });
		List<String> rows = Files.readAllLines(Paths.get(csv));
		assertEquals("S. No.,Module Name,File Name,Location,Observation,Recommendation,Severity,Status", rows.get(0));
		// a rule that reads the files, and one that queries the table model
		assertTrue(rows.stream().anyMatch(row -> row.contains(",config.properties,,Foud Duplicate Properties: [orders.page.size].")));
		assertTrue(rows.stream().anyMatch(row -> row.contains(",order-sync.xml,flow,Nested Async,")));
	}

	@Test
	public void aRuleWithoutAnIssueListLeavesTheOthersReporting() throws Exception {
		DefaultRuleProcessor ruleProcessor = new DefaultRuleProcessor(new DefaultReviewProject(ExampleProjects.copy("orders-sapi")));
		ruleProcessor.addRule(new DefaultRule());
		ruleProcessor.addRule(new AppRegistryCheck());
		// get(0) holding the AppRegistryCheck observation shows DefaultRule put no issue ahead of
		// it and did not stop the later rule from running.
		assertEquals("Found app.registry in the flow", ruleProcessor.findIssues().get(0).getObservation());
	}

	@Test
	public void missingArgumentsPrintUsage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is swapped for a buffer and restored in finally, so a failure inside main
		// cannot leave later tests printing into the buffer.
		System.setOut(new PrintStream(out));
		try {
			ReviewMain.main(new String[] { "orders-sapi" });
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().startsWith("Usage: "));
	}
}
