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

/***
 * 
 * Rule Description : identify where there is no backup programmed
 * 
 *
 */

public class FileBackupCheck extends Rule
{

	public Logger logger = LoggerFactory.getLogger(FileBackupCheck.class);
	
	private List<Issue> issueList = new ArrayList<Issue>();

	/***
	 * basic constructor used fro logging
	 */
	public FileBackupCheck() {
		
		logger.info("Init - FileBackupCheck");
	}

	RuleInitializer ruleInitializer = new RuleInitializer();

	/***
	 * This is the main function that invokes when rule processor executes
	 */
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
				
		// getting the paths of file inbound endpoints without a moveToDirectory attribute
		ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList(" select distinct path_name from node_name_table_x where (path_name not in (select distinct path_name from attr_table_x where attr_name='moveToDirectory')) "
				+ "and node_name='inbound-endpoint' "
				+ "and namespace_id in (select namespace_id from namespace_table_x where namespace_uri like '%file')");
		
		// Counting starts at 1, so the first row is skipped; each row holds the path in column 0.
		for (int counter = 1; counter < list.size(); counter++) 
		{

			// saving the issue one by one in list 
			issueList.add(ruleInitializer.createIssue(
					list.get(counter).get(0),
					"flow",
					"TBD",
					"Auto Archival of Data",
					"Backup of file is not done, Set the file path to write the file after it has been read ",
					"MINOR", "OPEN"));
		}
		
		//removing repetative issues and duplication
		issueList = issueList.stream()
                .distinct()
                .collect(Collectors.toList());
		
		//returning list of issues
		return issueList;
	}

}
