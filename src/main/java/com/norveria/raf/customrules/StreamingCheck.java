/*
 * Reports a MINOR issue for each stored path of a connector, select or stored-procedure node when
 * no such node at that path has streaming set to "true". The paths come from a database query
 * through Utilities.dbw; the resources argument is not read. Issues gather in the issueList field
 * and are returned without duplicates.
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
 * This class contains Streaming checks for SQL Connectors.
 */
public class StreamingCheck extends Rule {

    public Logger logger = LoggerFactory.getLogger(StreamingCheck.class);
    private List<Issue> issueList = new ArrayList<>();

    /**
     * Constructor
     */
    public StreamingCheck() {
        logger.info("Init - StreamingCheck ");
    }


    RuleInitializer ruleInitializer = new RuleInitializer();

    /**
     * @param resources HashMap<String, String>
     * @return the issues found
     */

    @Override
    public List<Issue> process(HashMap<String, String> resources) {
        // Paths are excluded by path_name. If any connector, select or stored-procedure node at a
        // path has streaming='true', every such node at that path is left out.
        ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList(" select path_name from node_name_table_x where ((node_name='connector' or node_name='select' or node_name='stored-procedure') and path_name not in (select path_name from attr_table_x where (node_id in (select node_id from node_name_table_x where node_name='connector' or node_name='select' or node_name='stored-procedure')) and attr_name='streaming' and attr_value='true')) ");
        // Row 0 of the result is never turned into an issue; each later row gives its first column
        // as the issue's path.
        for (int i = 1; i < list.size(); i++) {
            // Each issue is keyed by the stored path_name.
            issueList.add(ruleInitializer.createIssue(list.get(i).get(0), "flow", "TBD", "StreamingCheck is not enable ", "Enable streaming in your flow", "MINOR", "OPEN"));
        }
        // Equal issues, by Issue.equals, are reduced to their first occurrence.
        issueList = issueList.stream().distinct().collect(Collectors.toList());
        logger.info("Return Issues @StreamingCheck");
        return issueList;
    }
}
