/*
 * Classifies files that mention both jms and AMQ_SCHEDULED_DELAY as throttling through a queue,
 * using plain substring tests on the whole text. A file that also contains request-reply is
 * reported as synchronous; any other such file is reported as asynchronous. Each gets one MAJOR
 * issue.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AsynchronousThrottlingInQueueCheck extends Rule {

    // initialize the rule
    RuleInitializer ruleInitializer = new RuleInitializer();

    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        String fileContent = null;
        // The iterator runs over the caller's own map, so it.remove deletes entries from it.
        Iterator<Map.Entry<String, String>> it = resources.entrySet().iterator();
        List<Issue> issueList = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            fileContent = pair.getValue();

            // check the basis for JMS queue configuration
            if ((fileContent.contains("jms")) && (fileContent.contains("AMQ_SCHEDULED_DELAY"))) {
                // checks if Throttling is Synchronus Throttling
                if (fileContent.contains("request-reply")) {
                    issueList.add(ruleInitializer.createIssue(pair.getKey(), "flow", "TBD",
                            "Synchronous Throttling in queue", "SynchronusCheck Throttling is present and done in queue ",
                            "MAJOR", "OPEN"));
                    // continue skips the removal, so a synchronous file stays in the caller's map;
                    // only the asynchronous branch reaches it.remove.
                    continue;
                } else
                    issueList.add(ruleInitializer.createIssue(pair.getKey(), "flow", "TBD",
                            "Asynchronous Throttling in queue", "Asynchronus Throttling is present and done in queue ",
                            "MAJOR", "OPEN"));
                it.remove();
            }
        }
        // remove duplicate issues
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        return issueList;
    }

}
