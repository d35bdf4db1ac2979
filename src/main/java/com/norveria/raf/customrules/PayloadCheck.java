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
 * Flags set-payload whose value is exactly "#[payload]", which sets the payload to itself.
 */
public class PayloadCheck extends Rule {
	public static Logger logger = LoggerFactory.getLogger(PayloadCheck.class);
	
	private List<Issue> issueList = new ArrayList<>();	// Creating List of Issues

	// Constructor Object
	public PayloadCheck() {
		logger.info("Init - PayloadCheck ");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();
	
	
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		ArrayList<ArrayList<String>> list = Utilities.dbw				// Creating List via DataBase Temp Table.
				.queryDatabaseToList("select node_value,path_name from node_value_table_x "
					+ "where (node_id in (select node_id from node_name_table_x where node_name ='set-payload'))");		// Taking value of set-payload
			
		
		// Starts at 1 because row 0 of the query result is treated as a header row.
		for(int i=1; i < list.size(); i++) {
			// Exact string match only: spacing or other variants of the same expression are not
			// flagged.
			if(list.get(i).get(0).equals("#[payload]")) {		// If in set payload the value which is set is payload then it is giving error
				issueList.add(ruleInitializer.createIssue(list.get(i).get(1), "flow", "TBD", list.get(i).get(0)+" is the value of set-payload", "payload should not be set to payload,use another value ", 
						"MINOR", "OPEN" ));		// Creating Isuue as per Above Msgs
			}
		}
		
		// Drops duplicates, including ones gathered by earlier calls on this same instance.
		issueList= issueList.stream().distinct().collect(Collectors.toList());
		
		logger.debug("Return "+ issueList.size()+" Issues @PayloadCheck");
		return issueList;	// returning Issue list.
	}
}
