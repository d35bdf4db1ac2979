/*
 * Checks that a review project built on a temporary folder loads only the XML under its source
 * tree. Resources are keyed by absolute path, with the file text as the value. Each call to
 * getResourceMapClone also hands back a separate map.
 */
package com.norveria.raf.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultReviewProjectTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsProjectFilesButNotHiddenOrBuildFolders() throws Exception {
		File mule = new File(folder.getRoot(), "src/main/mule/orders.xml");
		FileUtils.writeStringToFile(mule, "<mule/>", StandardCharsets.UTF_8);
		// The same XML content sits under .git and under target, and both must be skipped, so the
		// count below stays at one.
		FileUtils.writeStringToFile(new File(folder.getRoot(), ".git/config.xml"), "<git/>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(folder.getRoot(), "target/classes/orders.xml"), "<mule/>", StandardCharsets.UTF_8);
		DefaultReviewProject project = new DefaultReviewProject(folder.getRoot().getPath());
		HashMap<String, String> resources = project.getResourceMapClone();
		assertEquals(1, resources.size());
		assertEquals("<mule/>", resources.get(mule.getAbsolutePath()));
		// a rule may empty the map it is given without changing the project
		resources.clear();
		assertTrue(project.getResourceMapClone().containsKey(mule.getAbsolutePath()));
	}
}
