package com.norveria.raf.customrules;

import static org.junit.Assert.assertEquals;

import com.norveria.raf.ExampleProjects;
import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.utils.Utilities;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Every rule that RuleInitializer lists stays quiet on customers-sapi, a project that follows
 * each rule, and skips a Mule file that is not well-formed.
 */
public class RuleQuietTest {

	@Test
	public void everyRuleStaysQuietOnAProjectWithoutFindings() throws Exception {
		String path = ExampleProjects.copy("customers-sapi");
		// The file stops inside an open flow tag, so it is not well-formed; each rule has to skip
		// it without an issue.
		Files.write(Paths.get(path, "src/main/mule/unfinished-config.xml"), ("<mule xmlns=\"http://www.mulesoft.org/schema/mule/core\">\n"
				+ "\t<!-- configuration still being written -->\n\t<flow name=\"unfinished-flow\"").getBytes("UTF-8"));
		Utilities.BuildProjectXML(path + "/src/main/mule");
		List<Issue> issues = RuleInitializer.executeReview(null, null, path, false);
		// The issues are joined into one text so a failure shows each file and observation found.
		assertEquals("", issues.stream().map(issue -> issue.getFileName() + ": " + issue.getObservation()).collect(Collectors.joining("\n")));
	}
}
