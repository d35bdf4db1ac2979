/*
 * Flags Mule source XML files under src/main/mule whose raw text contains "} wait" or "sleep(",
 * with one MAJOR issue per file. The test is a plain substring search on the unparsed content, so
 * text inside XML comments or attribute values counts as well. Issues gather in the issueList
 * field and are returned without duplicates.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for ThreadCheck
 * we  serach "} wait" and "sleep(" in the Mule source XML resources.
 */

public class ThreadCheck extends Rule {

    public Logger logger = LoggerFactory.getLogger(ThreadCheck.class);
    private List<Issue> issueList = new ArrayList<>();

    /**
     * @constructor to initialize an object .
     */
    public ThreadCheck() {
        logger.info("Init - ThreadCheck");
    }

    RuleInitializer ruleInitializer = new RuleInitializer();

    /**
     * @param resources HashMap<String, String> resources
     * @return the issues found
     */

    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        for (Map.Entry<String, String> entry : resources.entrySet()) {

            String filePath = entry.getKey();
            String fileContent = entry.getValue();
            // The path must contain separator, src, separator, main, separator, mule, separator,
            // built from File.separator for the running platform.
            if (filePath.contains(File.separator + "src" + File.separator + "main" + File.separator + "mule" + File.separator)) {
                // A file is reported once, however many times either text occurs in it.
                if (filePath.endsWith(".xml") && (fileContent.contains("} wait") || fileContent.contains("sleep("))) {
                    // Only the bare file name is passed as the path, so same-named files in
                    // different folders give issues with the same path value.
                    issueList.add(ruleInitializer.createIssue(Utilities.getFileNameFromAbsolutePath(filePath), "flow", "TBD", "Thread.sleep is present ", " Remvoe Thread.sleep ", "MAJOR", "OPEN"));
                }
            }
        }
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        logger.info("Return " + issueList.size() + " Issues @ThreadCheck");
        return issueList;
    }
}
