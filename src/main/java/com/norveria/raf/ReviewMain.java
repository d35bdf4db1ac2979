/*
 * Reviews a Mule project given as a local folder or a git repository URL, and writes the issues
 * found to a CSV file. A repository is first cloned into a new temporary directory. The project
 * XML is then built from its src/main/mule folder before the review runs, and the review's issue
 * list goes to the CSV file.
 */
package com.norveria.raf;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.utils.GitCheckoutUtilizer;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Reviews a Mule project, from a local folder or a git repository URL, and writes the issues
 * found to a CSV file.
 */
public class ReviewMain {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: ReviewMain <project-dir | git-url> <issues.csv> [git-user] [git-password]");
			return;
		}
		String projectPath = args[0];
		// The git user and password are optional and stay null when absent; the same values go to
		// both the clone and the review.
		String username = args.length > 2 ? args[2] : null;
		String password = args.length > 3 ? args[3] : null;
		boolean fromGit = projectPath.contains("://") || projectPath.endsWith(".git");
		if (fromGit) {
			String tempPath = Files.createTempDirectory("raf").toString();
			if (!GitCheckoutUtilizer.checkoutGitRepository(projectPath, tempPath, username, password)) {
				System.out.println("Unable to clone " + projectPath);
				return;
			}
			// After a clone, the project is read from the git_code folder under the temporary
			// directory.
			projectPath = tempPath + File.separator + "git_code";
		}
		Utilities.BuildProjectXML(projectPath + File.separator + "src" + File.separator + "main" + File.separator + "mule");
		List<Issue> issues = RuleInitializer.executeReview(username, password, projectPath, fromGit);
		Utilities.exportIssuesToCSV(issues, args[1]);
		System.out.println("Wrote " + issues.size() + " issues to " + args[1]);
	}
}
