/*
 * Reports one issue for each stored path that has an attribute named synchronous with the value
 * "true". It reads attr_table_x through Utilities.dbw and does not use the resources argument.
 * Issues gather in the issueList field and are returned without duplicates.
 */
package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains checks for non synchronus.
 * It searches for elements whose "synchronous" attribute has the value "true"
 */

public class SynchronusCheck extends Rule {

    public Logger logger = LoggerFactory.getLogger(SynchronusCheck.class);
    private List<Issue> issueList = new ArrayList<>();

    public SynchronusCheck() {
        logger.info("Init - SynchronusCheck ");
    }

    RuleInitializer ruleInitializer = new RuleInitializer();

    /**
     * @param resources HashMap<String, String>
     * @return the issues found
     */

    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        // Matches the attribute name and value exactly, so "True" or "TRUE" is not reported.
        ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList("select path_name from attr_table_x where attr_name='synchronous' and attr_value='true'");
        // Row 0 is skipped. Rows from index 1 onward each give their first column as the path.
        for (int i = 1; i < list.size(); i++) {
            // Uses status "NORMAL" where the other checks use "OPEN", and a single space as the
            // remediation text.
            issueList.add(ruleInitializer.createIssue(list.get(i).get(0), "flow", "TBD", "SynchronusCheck Enabled", " ", "MINOR", "NORMAL"));
        }
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        logger.debug("Return Issues List @SynchronusCheck");
        return issueList;
    }
}
