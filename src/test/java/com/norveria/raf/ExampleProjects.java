package com.norveria.raf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Copies an example project of examples/ into a new temporary folder, so that a test may change
 * its copy.
 */
public class ExampleProjects {

	/**
	 * examples/ is resolved against the working folder; the copy keeps the example's name as its
	 * last path element.
	 */
	public static String copy(String name) throws IOException {
		File project = new File(Files.createTempDirectory("raf").toFile(), name);
		FileUtils.copyDirectory(new File("examples/" + name), project);
		return project.getPath();
	}
}
