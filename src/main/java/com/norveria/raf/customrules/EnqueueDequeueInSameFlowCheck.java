/*
 * Reports paths of nodes named publish when a node named consume has the same parent_id, based on
 * a query against node_name_table_x through Utilities.dbw. Each returned path_name becomes one
 * MINOR issue, and the list is deduplicated before it is returned.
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

public class EnqueueDequeueInSameFlowCheck extends Rule {

	public Logger logger = LoggerFactory.getLogger(EnqueueDequeueInSameFlowCheck.class);

	private List<Issue> issueList = new ArrayList<Issue>();

	RuleInitializer ruleInitializer = new RuleInitializer();

	/**
	 * process method which gets invoked for every rule
	 */

	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		

		// Returns path_name for publish nodes only when the parent_id selected for consume equals
		// the one selected for publish.
		ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList(
				"select path_name from node_name_table_x where( (select parent_id from node_name_table_x where node_name='consume') = (select parent_id from node_name_table_x where node_name ='publish')) and node_name='publish'" );


		// Index 0 of the result is skipped; only rows from index 1 on are reported.
		for(int i=1;i<list.size();i++) {
			
			
			issueList.add(ruleInitializer.createIssue(list.get(i).get(0), "flow", "TBD", "Enqueue and Dequeue in same flow ", "Enqueue and Dequeue should not present in same flow", "MINOR", "OPEN"));

		}
		
		issueList= issueList.stream()
                .distinct()
                .collect(Collectors.toList());
		
		
		
		return issueList;
	}

}
