package org.wellerel.qtp.entity;

/**
 * One row of the project table, as the project list shows it.
 */
public class Project {
    public String id;
    public String cloudId;
    public String coverImg;
    public String creator;
    public String creatorName;
    public String department;
    public String name;
    public String remark;
    public String template;
    public String type;
}
