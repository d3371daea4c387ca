/*
 * Holds one remediation issue as five strings: key, issue text, priority, field and workflow name.
 * Each value can be read or replaced through a plain getter and setter. None is checked, so nulls
 * are stored as given.
 */
package com.ralnoro.mdm.solutions.node.remediation;

public class RemediationIssue {
    private String key;
    private String issue;
    private String priority;
    private String field;
    private String workflowName;
    
    /**
     * Each argument goes through its setter, so a check added to a setter also covers
     * construction; the key comes first here.
     */
    public RemediationIssue(String key,String issue,String priority,String field,String workflowName){
        setKey(key);
        setIssue(issue);
        setPriority(priority);
        setField(field);
        setWorkflowName(workflowName);
    }

    public void setKey(String key) {
        this.key = key;
    }
    public String getKey() {
        return key;
    }
    
    public void setIssue(String issue) {
        this.issue = issue;
    }
    public String getIssue() {
        return issue;
    }
    
    public void setPriority(String priority) {
        this.priority = priority;
    }
    public String getPriority() {
        return priority;
    }
    
    public void setField(String field) {
        this.field = field;
    }
    public String getField() {
        return field;
    }
    
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }
    public String getWorkflowName() {
        return workflowName;
    }
}
