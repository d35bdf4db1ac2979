/*
 * Reports every resource, whatever its type, whose supplied content holds nothing but space
 * characters, raising one issue per file named by its bare file name. Issues gather in an instance
 * list that later process calls keep adding to.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Rule to check empty files.
 */
public class EmptyFileCheck extends Rule {

	private List<Issue> issueList = new ArrayList<>();
	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// Process each file
			String filePath = entry.getKey();
			// Only the space character is removed before the length test. Content of a single
			// newline or tab keeps length one and is not reported, while content of three spaces
			// drops to length zero and is.
			String fileContent = entry.getValue();

			// replaceAll(" ", "") removes all space
			if (fileContent.replaceAll(" ", "").length() == 0)
				issueList.add(ruleInitializer.createIssue(Utilities.getFileNameFromAbsolutePath(filePath), "", "TBD", "Empty File",
						"Remove if not needed", "MINOR", "OPEN"));
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());

		return issueList;
	}

}
