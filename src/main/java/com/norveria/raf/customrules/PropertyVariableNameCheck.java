package com.norveria.raf.customrules;

import com.norveria.raf.customrules.utility.RuleInitializer;
import com.norveria.raf.issue.Issue;
import com.norveria.raf.rule.Rule;
import com.norveria.raf.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Flags set-property names that do not both start with lower-case 'p' and pass the camel-case
 * check.
 */
public class PropertyVariableNameCheck extends Rule {
	private List<Issue> issueList = new ArrayList<>();
	
	RuleInitializer ruleInitializer = new RuleInitializer();
	
//check if the attr_value of set-property starts with p 
	@Override
	public List<Issue> process(HashMap<String, String> resources) {
		ArrayList<ArrayList<String>> list = Utilities.dbw.queryDatabaseToList(
			//Retriving VALUE OF attr_value from temp table Whose node_id is in node_name_table_x in which node_name is set-property
				"select attr_value,path_name from attr_table_x where "
				+ "((node_id in (select node_id from node_name_table_x where node_name ='set-property')) and "
				+ "attr_name = 'propertyName')");
			
		//Iterating and creating Issues if the name is not correct
		for(int i=1; i < list.size(); i++) {
			
			// Row 0 is skipped as a header; an empty propertyName is reported.
			if(list.get(i).get(0).startsWith("p") && Utilities.checkCamelCase(list.get(i).get(0))) {
				continue;
			}
			issueList.add(ruleInitializer.createIssue(list.get(i).get(1), "flow", "TBD",
					list.get(i).get(0)+" is used as property", "Property name should start with letter 'p' ", 
					"MINOR", "OPEN"
					));
		}
		issueList= issueList.stream().distinct().collect(Collectors.toList());
		return issueList;
	}

}
