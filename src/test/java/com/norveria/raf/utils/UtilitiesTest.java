/*
 * Exercises the report helpers: CSV export of issues, duplicate removal and loading of the report
 * stylesheet. Issues come from RuleInitializer.createIssue, whose arguments run path, location,
 * module, observation, recommendation, severity and status, as the expected CSV columns show.
 */
package com.norveria.raf.utils;

import static org.junit.Assert.assertEquals;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final RuleInitializer ruleInitializer = new RuleInitializer();

	private final Issue emptyFile = ruleInitializer.createIssue("/p/src/main/resources/a.dwl", "", "TBD", "Empty File", "Remove if not needed", "MINOR", "OPEN");
	private final Issue nestedAsync = ruleInitializer.createIssue("/p/src/main/mule/b.xml", "flow", "TBD", "Nested Async", "Remove it", "MINOR", "OPEN");

	@Test
	public void exportIssuesToCSVWritesHeaderAndNumberedRows() throws Exception {
		String csv = folder.getRoot() + "/issues.csv";
		Utilities.exportIssuesToCSV(Arrays.asList(emptyFile, nestedAsync), csv);
		// Rows are numbered from 1 after the header. The File Name column keeps only the last path
		// segment, and the empty location of the first issue leaves an empty field.
		assertEquals(Arrays.asList("S. No.,Module Name,File Name,Location,Observation,Recommendation,Severity,Status",
				"1,TBD,a.dwl,,Empty File,Remove if not needed,MINOR,OPEN",
				"2,TBD,b.xml,flow,Nested Async,Remove it,MINOR,OPEN"), Files.readAllLines(Paths.get(csv)));
	}

	@Test
	public void removeDuplicatesKeepsEqualIssuesOnce() {
		// Differs from emptyFile only in its directory, yet the test expects it to be dropped as a
		// duplicate.
		Issue sameAsEmptyFile = ruleInitializer.createIssue("/q/a.dwl", "", "TBD", "Empty File", "Remove if not needed", "MINOR", "OPEN");
		List<Issue> unique = Utilities.removeDuplicates(Arrays.asList(emptyFile, nestedAsync, sameAsEmptyFile));
		assertEquals(2, unique.size());
		assertEquals(true, unique.contains(emptyFile) && unique.contains(nestedAsync));
	}

	@Test
	public void getCSSasStringReadsTheReportStylesheet() throws Exception {
		String css = new String(Files.readAllBytes(Paths.get("src/main/resources/style.css")), "UTF-8");
		// Line separators are turned into \n so the check holds on any platform. The file text is
		// trimmed, so the returned string must carry no leading or trailing whitespace.
		assertEquals(css.trim(), RuleInitializer.getCSSasString().replace(System.getProperty("line.separator"), "\n"));
	}
}
