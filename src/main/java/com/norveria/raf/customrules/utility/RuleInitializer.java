/*
 * Runs the full review of a project and supplies helpers the rules share. executeReview wraps the
 * project path in a DefaultReviewProject and a DefaultRuleProcessor, registers a fresh instance of
 * every custom rule listed in the rules array, collects the issues the processor finds, and strips
 * the absolute project path from their file names. Rules build their findings through createIssue
 * on their own RuleInitializer instance, which normalizes the file name and fills every field of
 * an Issue. getCSSasString loads the bundled style.css as one string.
 */
package com.norveria.raf.customrules.utility;

import com.norveria.raf.customrules.AbandonedOrOrphanedFlowsCheck;
import com.norveria.raf.customrules.AccidentalConsumptionOfStreamCheck;
import com.norveria.raf.customrules.AppRegistryCheck;
import com.norveria.raf.customrules.AsyncInsideAsyncCheck;
import com.norveria.raf.customrules.AsynchronousThrottlingInQueueCheck;
import com.norveria.raf.customrules.AutoArchivalCheck;
import com.norveria.raf.customrules.AutoDeleteCheck;
import com.norveria.raf.customrules.BatchInAsyncCheck;
import com.norveria.raf.customrules.CheckLoggerWithPayload;
import com.norveria.raf.customrules.CheckLoggingAndAuditingFlowReferences;
import com.norveria.raf.customrules.CheckPrivatePortHTTPOnSystemAndProcessLayer;
import com.norveria.raf.customrules.CheckPropertiesFile;
import com.norveria.raf.customrules.CheckThrottlingInDatabase;
import com.norveria.raf.customrules.CommentsCheck;
import com.norveria.raf.customrules.ComponentNamingConventionCheck;
import com.norveria.raf.customrules.ConfigurationsInSeparateFileCheck;
import com.norveria.raf.customrules.ContentLengthCheck;
import com.norveria.raf.customrules.DataWeaveCheck;
import com.norveria.raf.customrules.DatabaseConnectionPoolingCheck;
import com.norveria.raf.customrules.DuplicatePropertiesInPropertiesFileCheck;
import com.norveria.raf.customrules.EmptyAttributesCheck;
import com.norveria.raf.customrules.EmptyCodeCheck;
import com.norveria.raf.customrules.EmptyFileCheck;
import com.norveria.raf.customrules.EmptyPropertiesCheck;
import com.norveria.raf.customrules.EncryptedKeysCheck;
import com.norveria.raf.customrules.EncryptedKeysMuleArtifactExistenceCheck;
import com.norveria.raf.customrules.EnqueueDequeueInSameFlowCheck;
import com.norveria.raf.customrules.ExceptionFlowCheck;
import com.norveria.raf.customrules.ExceptionNameCheck;
import com.norveria.raf.customrules.ExceptionStrategyCheck;
import com.norveria.raf.customrules.FileBackupCheck;
import com.norveria.raf.customrules.FlowLengthOfSubFlowCheck;
import com.norveria.raf.customrules.FlowRefCallsMainFlowWithoutErrorHandlerCheck;
import com.norveria.raf.customrules.FlowRefNameCheck;
import com.norveria.raf.customrules.FlowVariableNameCheck;
import com.norveria.raf.customrules.GlobalConfigCheck;
import com.norveria.raf.customrules.GlobalXMLCheck;
import com.norveria.raf.customrules.HTTPListenerConfigCheck;
import com.norveria.raf.customrules.HTTPRequesterClientIDSecretCheck;
import com.norveria.raf.customrules.HTTPSEnableCheck;
import com.norveria.raf.customrules.HardCodingRuleCheck;
import com.norveria.raf.customrules.IdentifyingWatermarkCheck;
import com.norveria.raf.customrules.IntegrationExampleCheck;
import com.norveria.raf.customrules.LogDebugCategoryPackageFormatCheck;
import com.norveria.raf.customrules.MainProjectNameCheck;
import com.norveria.raf.customrules.MaxConcurrencyCheck;
import com.norveria.raf.customrules.MultipleUsageOfAPIkitCheck;
import com.norveria.raf.customrules.MultipleUsageOfPayloadCheck;
import com.norveria.raf.customrules.MunitValidationCheck;
import com.norveria.raf.customrules.NestedAsyncCheck;
import com.norveria.raf.customrules.PayloadCheck;
import com.norveria.raf.customrules.PayloadRuleCheck;
import com.norveria.raf.customrules.PropertyVariableNameCheck;
import com.norveria.raf.customrules.QueueAcknowledgeTransactionHandlingCheck;
import com.norveria.raf.customrules.ReconnectionStratergyCheck;
import com.norveria.raf.customrules.RecursiveFlowReferenceCheck;
import com.norveria.raf.customrules.SecurePropertyPlaceholderCheck;
import com.norveria.raf.customrules.SuccessiveLoggersCheck;
import com.norveria.raf.customrules.SynchronusCheck;
import com.norveria.raf.customrules.ThreadCheck;
import com.norveria.raf.customrules.TimeStampInsideAsyncCheck;
import com.norveria.raf.customrules.TransferTheResponseWithoutTransformationCheck;
import com.norveria.raf.customrules.TryCatchTryContinueCheck;
import com.norveria.raf.customrules.UnUsedOrDuplicateGlobalConfigCheck;
import com.norveria.raf.customrules.UntilSuccessfulAsyncCheck;
import com.norveria.raf.customrules.UnusedAndForeverEmptyVariablesCheck;
import com.norveria.raf.customrules.UnusedPropertiesInPropertiesFileCheck;
import com.norveria.raf.customrules.WsdlNameCheck;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.project.DefaultReviewProject;
import com.norveria.raf.project.ReviewProject;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.ruleprocessor.DefaultRuleProcessor;
import com.norveria.raf.ruleprocessor.RuleProcessor;
import com.norveria.raf.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances carry no fields of their own, so serializing one stores no state; the logger is static
 * and is not part of that state.
 */
public class RuleInitializer implements Serializable {

	private static final long serialVersionUID = 1L;

	public static Logger logger = LoggerFactory.getLogger(RuleInitializer.class);

	public RuleInitializer() {
		logger.info("Init - RuleInitializer");
	}

	/**
	 * Builds the project from projectPath and binds the processor to it before any rule is added.
	 * findIssues runs only after the loop has registered every rule, in array order.
	 */
	public static List<Issue> executeReview(String username, String password, String projectPath,
			boolean loadFromSvnFlag) {

		ReviewProject reviewProject = new DefaultReviewProject(projectPath);
		RuleProcessor ruleProcessor = new DefaultRuleProcessor(reviewProject);

		logger.info("Initializing Custom Rules");
		// Each call creates new rule objects. This matters because rules such as
		// UnusedPropertiesInPropertiesFileCheck and WsdlNameCheck add to instance fields in
		// process without clearing them, so reusing an instance across reviews would carry old
		// findings over. To add a rule, import it and append an instance here.
		Rule[] rules = {
							new AbandonedOrOrphanedFlowsCheck(),
							new AccidentalConsumptionOfStreamCheck(),
							new AppRegistryCheck(), 
							new AsynchronousThrottlingInQueueCheck(),
							new AsyncInsideAsyncCheck(), 
							new AutoArchivalCheck(),
							new AutoDeleteCheck(),
							new BatchInAsyncCheck(), 
							new CheckLoggerWithPayload(),
							new CheckLoggingAndAuditingFlowReferences(),
							new CheckPrivatePortHTTPOnSystemAndProcessLayer(), 
							new CheckPropertiesFile(),
							new CheckThrottlingInDatabase(), 
							new CommentsCheck(), 
							new ComponentNamingConventionCheck(), 
							new ConfigurationsInSeparateFileCheck(),
							new ContentLengthCheck(), 
							new DatabaseConnectionPoolingCheck(),
							new DataWeaveCheck(),
							new DuplicatePropertiesInPropertiesFileCheck(), 
							new EmptyAttributesCheck(),
							new EmptyCodeCheck(), 
							new EmptyFileCheck(), 
							new EmptyPropertiesCheck(),
							new EncryptedKeysCheck(), 
							new EncryptedKeysMuleArtifactExistenceCheck(),
							new EnqueueDequeueInSameFlowCheck(), 
							new ExceptionFlowCheck(),
							new ExceptionNameCheck(), 
							new ExceptionStrategyCheck(), 
							new FileBackupCheck(),
							new FlowLengthOfSubFlowCheck(),
							new FlowRefCallsMainFlowWithoutErrorHandlerCheck(), 
							new FlowRefNameCheck(),
							new FlowVariableNameCheck(), new GlobalConfigCheck(), new GlobalXMLCheck(),
							new HardCodingRuleCheck(), new HTTPListenerConfigCheck(),
							new HTTPRequesterClientIDSecretCheck(), new HTTPSEnableCheck(),
							new IdentifyingWatermarkCheck(), new IntegrationExampleCheck(),
							new LogDebugCategoryPackageFormatCheck(), new MainProjectNameCheck(),
							new MaxConcurrencyCheck(), new MultipleUsageOfAPIkitCheck(),
							new MultipleUsageOfPayloadCheck(), new MunitValidationCheck(),
							new NestedAsyncCheck(), new PayloadCheck(), new PayloadRuleCheck(),
							new PropertyVariableNameCheck(), new QueueAcknowledgeTransactionHandlingCheck(),
							new ReconnectionStratergyCheck(), new RecursiveFlowReferenceCheck(),
							new SecurePropertyPlaceholderCheck(), new SuccessiveLoggersCheck(),
							new SynchronusCheck(), new ThreadCheck(), new TimeStampInsideAsyncCheck(),
							new TransferTheResponseWithoutTransformationCheck(), new TryCatchTryContinueCheck(),
							new UntilSuccessfulAsyncCheck(), new UnusedAndForeverEmptyVariablesCheck(),
							new UnUsedOrDuplicateGlobalConfigCheck(), new UnusedPropertiesInPropertiesFileCheck(),
							new WsdlNameCheck()};

		for (Rule rule : rules) {
			logger.info("Adding Custom Rules into Rule Processor");
			ruleProcessor.addRule(rule);
		}

		// The loop below edits these Issue objects in place, and the same list is returned.
		List<Issue> issues = ruleProcessor.findIssues();

		for (int i = 0; i < issues.size(); i++) {
			String fileName = issues.get(i).getFileName();
			// Resolves projectPath against the working directory, so a relative path such as
			// "proj" becomes a full path like "/home/u/proj" that can match names carrying the
			// full path.
			String absPath = new File(projectPath).getAbsolutePath();
			if (fileName.contains(absPath)) {
				// Pattern.quote makes replaceFirst treat the path literally, because replaceFirst
				// takes a regex and paths contain dots and, on Windows, backslashes. Example:
				// "/home/u/proj/src/main/mule/a.xml" becomes "/src/main/mule/a.xml". Names that do
				// not contain the path are left unchanged.
				issues.get(i).setFileName(fileName.replaceFirst(Pattern.quote(absPath), ""));
			}
		}
		logger.info("Nubmer of issues in " + projectPath + " " + issues.size());

		return issues;
	}

	/**
	 * Copies every argument onto a new Issue as given, except fileName, which first passes through
	 * Utilities.getFileNameFromAbsolutePath. The rules shown pass "TBD" as moduleName and plain
	 * strings such as "MINOR" and "OPEN" for severity and status.
	 */
	public Issue createIssue(String fileName, String location, String moduleName, String observation,
			String recommendation, String severity, String status) {
		Issue issue = new Issue();
		issue.setFileName(Utilities.getFileNameFromAbsolutePath(fileName));
		issue.setLocation(location);
		issue.setModuleName(moduleName);
		issue.setObservation(observation);
		issue.setRecommendation(recommendation);
		issue.setSeverity(severity);
		issue.setStatus(status);
		return issue;
	}
	
	public static String getCSSasString() {
		    
	    // Loads style.css from the classpath root. The resource has to be present: a missing one
	    // makes getResourceAsStream return null, and building the reader then fails.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(RuleInitializer.class.getClassLoader().getResourceAsStream("style.css")));
	    StringBuilder stringBuilder = new StringBuilder();
	    String line = null;
	    // Each line is rejoined with the platform line separator because readLine strips the
	    // original line endings.
	    String ls = System.getProperty("line.separator");
	    try {
	    	while ((line = reader.readLine()) != null) {
	            stringBuilder.append(line);
	            stringBuilder.append( ls );
	        }
			reader.close();
		} catch (IOException e) {e.printStackTrace();	}
	    
	    // Removes the final character of the last appended separator. The file must yield at least
	    // one line, otherwise length() - 1 is -1 and deleteCharAt throws
	    // StringIndexOutOfBoundsException. With "\n" as the separator, "a\nb\n" becomes "a\nb".
	    stringBuilder.deleteCharAt(stringBuilder.length()-1);
	    
	    return stringBuilder.toString();
	}
}
