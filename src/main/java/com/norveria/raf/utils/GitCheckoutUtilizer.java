/*
 * Clones a remote repository with JGit, all branches included, into a git_code folder under the
 * given directory, and reports the outcome as a boolean. A non-null user name turns on
 * user/password credentials, a clone failure is printed and returned as false, and the opened
 * repository is closed before returning.
 */
package com.norveria.raf.utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitCheckoutUtilizer implements Serializable {


	private static final long serialVersionUID = 1L;

	public static boolean checkoutGitRepository(String gitRemoteURL, String localTempPath,
			String gitUserName, String gitPassword) throws IOException, GitAPIException 
	{
		File folder = new File(localTempPath);
		// Creating and deleting a temporary file here makes a missing or unwritable folder fail
		// with IOException before any clone starts.
		File localPath = File.createTempFile("TestGitRepository", "", folder);
		localPath.delete();
		localTempPath = localTempPath + File.separator + "git_code";

		// then clone
		try {
			Git result = Git.cloneRepository().setURI(gitRemoteURL)
					.setDirectory(new File(localTempPath)).setCloneAllBranches(true)
					.setCredentialsProvider(gitUserName == null ? null
							: new UsernamePasswordCredentialsProvider(gitUserName, StringUtils.defaultString(gitPassword)))
					.call();
			// Note: the call() returns an opened repository already which
			// needs to be closed to avoid file handle leaks!
			try {
				if (result.getRepository().getDirectory() == null) {
					return false;
				}
				return true;
			} finally {
				result.close();
			}
		} catch (GitAPIException ex) {
			ex.printStackTrace();
			return false;
		}
	}

}
