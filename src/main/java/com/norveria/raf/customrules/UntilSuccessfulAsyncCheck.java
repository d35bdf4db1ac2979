/*
 * Reports until-successful scopes by running one SQL query through the shared Utilities.dbw
 * wrapper and turning each returned row into a MINOR issue, with the row's first column as the
 * file; the resources map is not read.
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

public class UntilSuccessfulAsyncCheck extends Rule{

    public Logger logger = LoggerFactory.getLogger(UntilSuccessfulAsyncCheck.class);
    private List<Issue> issueList = new ArrayList<Issue>();

    public UntilSuccessfulAsyncCheck() {
        logger.info("Init - UntilSuccessfulAsyncCheck");
    }
    RuleInitializer ruleInitializer = new RuleInitializer();


    @Override
    public List<Issue> process(HashMap<String, String> resources) {

        ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList("select path_name from node_name_table_x where node_name='until-successful 'not  in (select path_name from attr_table_x where node_id in (select node_id from node_name_table_x where node_name ='until-successful') and attr_name='synchronous '");

        // The loop starts at index 1, so the first row of the returned list never becomes an
        // issue.
        for (int i = 1; i < list.size(); i++) {
            issueList.add(ruleInitializer.createIssue(list.get(i).get(0), "flow", "TBD","Until Successful Async Check", "SynchronusCheck is not enabled","MINOR", "OPEN"));
        }
        // Repeats are removed as Issue.equals defines them; issueList is a field, so issues from
        // earlier calls stay in it.
        issueList = issueList.stream().distinct().collect(Collectors.toList());

        return issueList;
    }
}
