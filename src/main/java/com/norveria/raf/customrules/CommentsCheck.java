/*
 * Reports Mule XML files under src/main/mule that contain no XML comment, using plain substring
 * tests on the file text rather than a parser. Each matching file yields one MINOR issue located
 * at "mule", and the list is de-duplicated before it is returned.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule to report Mule XML files that hold no comment at all.
 */
public class CommentsCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(CommentsCheck.class);

	private List<Issue> issueList = new ArrayList<>();

	public CommentsCheck() {
		logger.info("Init - CommentsCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	@Override
	public List<Issue> process(HashMap<String, String> resources) {

		// Built with File.separator so it matches resource keys that use the platform separator,
		// e.g. /app/src/main/mule/ on Unix; files in subfolders of mule match as well.
		String muleFolder = File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator;

		for (Map.Entry<String, String> entry : resources.entrySet()) {
			// Process each file
			String filePath = entry.getKey();
			String fileContent = entry.getValue();

			// A plain text search is enough, so the file is not parsed.
			if (filePath.endsWith(".xml") && filePath.contains(muleFolder) && fileContent.contains("<mule")
					&& !fileContent.contains("<!--")) {
				// A "<!--" anywhere in the text, even inside CDATA or an attribute value, counts
				// as a comment, so such a file is not reported.
				issueList.add(ruleInitializer.createIssue(filePath, "mule", "TBD", "No comments found in the file",
						"Add comments that describe the flows and their components", "MINOR", "OPEN"));
			}
		}

		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return " + issueList.size() + " Issues @CommentsCheck");
		return issueList;
	}
}
