/*
 * Adds one MINOR issue when no resource path ends with error-handling.xml, and none otherwise. The
 * match is on the path suffix only, so a file such as my-error-handling.xml anywhere in the
 * project also satisfies it.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class ExceptionFlowCheck extends Rule {
    private List<Issue> issueList = new ArrayList<Issue>();

    RuleInitializer ruleInitializer = new RuleInitializer();


    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        boolean errorHandlingFileFound =  false;

        for (String filePath : resources.keySet()) {

            if (filePath.endsWith("error-handling.xml")) {
                errorHandlingFileFound = true;
            }
        }

        if (!errorHandlingFileFound) {
            issueList.add(ruleInitializer.createIssue("Exception handler", "structure", "TBD", "Exception is not handled", "Add exception-handling in mule, Make that flow name ends with error-handling.xml", "MINOR","OPEN"));
        }

        // issueList is a field, so repeated calls on one instance add the issue again; distinct
        // collapses these copies to one when Issue equality treats them as equal.
        issueList= issueList.stream()
                .distinct()
                .collect(Collectors.toList());


        return issueList;
    }

}
