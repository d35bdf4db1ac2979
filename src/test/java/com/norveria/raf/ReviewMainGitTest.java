package com.norveria.raf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReviewMainGitTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reviewsProjectClonedFromGitUrl() throws Exception {
		File repository = folder.newFolder("orders-sapi.git");
		FileUtils.copyDirectory(new File("examples/orders-sapi"), repository);
		// The files are staged and committed so they are in the repository's history, not only in
		// its working tree.
		try (Git git = Git.init().setDirectory(repository).call()) {
			git.add().addFilepattern(".").call();
			git.commit().setMessage("Orders system API").setAuthor("dev", "dev@example.com").call();
		}
		String csv = folder.getRoot() + "/issues.csv";
		ReviewMain.main(new String[] { "file://" + repository.getAbsolutePath(), csv });
		List<String> rows = Files.readAllLines(Paths.get(csv));
		assertEquals("S. No.,Module Name,File Name,Location,Observation,Recommendation,Severity,Status", rows.get(0));
		assertTrue(rows.stream().anyMatch(row -> row.contains(",config.properties,,Foud Duplicate Properties: [orders.page.size].")));
		assertTrue(rows.stream().anyMatch(row -> row.contains(",order-sync.xml,flow,Nested Async,")));
	}
}
