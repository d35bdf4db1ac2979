/*
 * Flags nested async scopes by querying the shared node table: the subquery collects the parent_id
 * of every async node, and the outer query returns the path of async nodes whose own id is among
 * them, meaning an async with another async directly inside.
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

public class NestedAsyncCheck extends Rule {
	
	public Logger logger  = LoggerFactory.getLogger(NestedAsyncCheck.class);
	private List<Issue> issueList = new ArrayList<>();
	
	public NestedAsyncCheck() {
		logger.info("Init - NestedAsyncCheck");
	}
	
	RuleInitializer ruleInitializer = new RuleInitializer();
	
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList(
				
				//Retriving path_name of async nodes whose node_id is the parent_id of another async node
				"select path_name from node_name_table_x where node_id in (select parent_id from node_name_table_x where  node_name='async') and node_name='async'");
				
		
		// the query returns the nodes which have Async inside Async
		if (list.size() > 1) {

			// Only row 1 is read, so a call raises at most one issue however many nested pairs
			// match; row 0 is not used.
			issueList.add(ruleInitializer.createIssue(list.get(1).get(0), "flow", "TBD", "Nested Async",
					"Nested Async is present in flow,Use of Nested Async is not allowed ", "MINOR", "OPEN"));
		}
		issueList = issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return Issues List @NestedAsyncCheck");
		return issueList;
	}
}
