/*
 * Reports repeated set-payload use by querying the shared node table through Utilities.dbw; the
 * resources map is not read. The query keeps only (path, parent) groups whose parent is a flow or
 * sub-flow holding more than one set-payload directly, so a flow with three set-payload children
 * yields one row with a count of 3.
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

public class MultipleUsageOfPayloadCheck extends Rule {
	public Logger logger = LoggerFactory.getLogger(MultipleUsageOfPayloadCheck.class); 
	/**
	 * Lives as long as the rule object, so repeated process calls append to the same list; the
	 * distinct pass drops entries equal under Issue.equals.
	 */
	private List<Issue> issueList = new ArrayList<>();
	
	public MultipleUsageOfPayloadCheck() {
		logger.info("Init - MultipleUsageOfPayloadCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();
	
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList(

				//Retriving the nodes which has node_name set-payload and also has parent_id present in the same flow/sub-flow
				"SELECT path_name,node_name,parent_id, count(node_name) "
				+ "FROM node_name_table_x a "
				+ "where node_name = 'set-payload' and parent_id in (select node_id from node_name_table_x b "
				+ "where (node_name='flow' OR node_name='sub-flow') and b.node_id = a.parent_id) "
				+ "group by path_name,node_name,parent_id " 
				+ "having node_name='set-payload' and count(node_name)>1");
				
		//If list size >1 creating issue 
		if (list.size() > 1) {

			// Row 0 is never read and only row 1's path_name is reported, so at most one issue is
			// raised per call even when several flows match.
			issueList.add(ruleInitializer.createIssue(list.get(1).get(0), "flow", "TBD", " Multiple Usage of Set-Payload in the same flow/sub-flow",
					"Set-Payload is used more than one time. Avoid using multiple Set-Payload in the same flow/sub-flow ", "MINOR", "NORMAL"));
			
		}
		issueList= issueList.stream().distinct().collect(Collectors.toList());
		logger.debug("Return "+ issueList.size()+" Issues @MultipleUsageOfPayLoadCheck");
		return issueList;
	}
	
}
