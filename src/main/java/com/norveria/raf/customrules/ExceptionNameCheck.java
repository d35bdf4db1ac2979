/*
 * Compares attribute rows of error-handler nodes, read from attr_table_x through Utilities.dbw,
 * and adds a MINOR issue when two paired rows differ. Each row holds node_id, attr_value and
 * path_name. A pair is flagged if either its node ids or its attribute values differ. Results are
 * deduplicated before they are returned.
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

public class ExceptionNameCheck extends Rule {
	public Logger logger = LoggerFactory.getLogger(ExceptionNameCheck.class);
	private List<Issue> issueList = new ArrayList<Issue>();

	/**
	 * constructor for this rule
	 */

	public ExceptionNameCheck() {
		logger.info("Init- ExceptionNameCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();


	/**
	 * process method which gets invoked for every rule
	 */

	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList("select node_id,attr_value,path_name from attr_table_x where node_id in (select node_id from node_name_table_x where node_name ='error-handler')");

		logger.info("Fetch Info from Attr-Table Against Error Handler Name: ");
		logger.debug("List size : "+ list.size());
		// More than two rows means at least one full pair exists after index 0.
		if(list.size()>2) {
			// Walks rows in pairs (1,2), (3,4)...; with an odd count of data rows the last row has
			// no pair and is not compared.
			for (int i = 1; i + 1 <list.size() ; i+=2) {

				// Example: rows (7, Catch, p) and (7, Catch-all, p) differ in value and yield
				// "exception-handler name : Catch and doc name : Catch-all", with the issue placed
				// on the first row's path.
				if(!list.get(i).get(0).equals(list.get(i+1).get(0)) || !list.get(i).get(1).equals(list.get(i+1).get(1))) {
					issueList.add(ruleInitializer.createIssue(list.get(i).get(2),
							"flow",
							"TBD",
							"exception-handler name : " + list.get(i).get(1) + " and doc name : "
									+ list.get(i+1).get(1),"different name is not allowed. make name as same",
							"MINOR", "OPEN") );
				}
			}
		}
		issueList= issueList.stream()
				.distinct()
				.collect(Collectors.toList());

		return issueList;
	}


}
