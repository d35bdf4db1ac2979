package com.norveria.raf.project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads every file under the project folder, recursively, into a map of absolute path to text
 * content. Hidden folders (such as .git) and the build folder target are skipped.
 */
public class DefaultReviewProject implements ReviewProject {

	public Logger logger = LoggerFactory.getLogger(DefaultReviewProject.class);

	private HashMap<String, String> resourceMap = new HashMap<String, String>();

	public DefaultReviewProject(String projectPath) {
		logger.info("Init - DefaultReviewProject");
		// getAbsoluteFile makes every map key an absolute path, so a separator always stands
		// before src in a path such as .../src/main/mule/.
		readFolder(new File(projectPath).getAbsoluteFile());
		logger.info("Read " + resourceMap.size() + " files from " + projectPath);
	}

	private void readFolder(File folder) {
		File[] files = folder.listFiles();
		// listFiles gives null when the path is no folder or cannot be read; the map then holds
		// none of its files.
		if (files == null) {
			logger.error("Unable to read folder : " + folder);
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Only folders are filtered by name; a file whose name starts with a dot is still
				// read.
				if (!file.getName().startsWith(".") && !file.getName().equals("target")) {
					readFolder(file);
				}
			} else {
				try {
					resourceMap.put(file.getAbsolutePath(), FileUtils.readFileToString(file, StandardCharsets.UTF_8));
				} catch (IOException e) {
					logger.error("Unable to read file : " + file);
				}
			}
		}
	}

	@Override
	public HashMap<String, String> getResourceMapClone() {
		return new HashMap<String, String>(resourceMap);
	}
}
