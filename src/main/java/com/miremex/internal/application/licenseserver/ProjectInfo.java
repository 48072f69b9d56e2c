/*
 * Project record from the projects reply, built by Gson from a JSON array in
 * LicenseApi.getProjects. Fields are matched to JSON keys by name, so renaming a field stops it
 * from being read.
 */
package com.miremex.internal.application.licenseserver;

public class ProjectInfo
{

    /**
     * Boxed types let a missing JSON value stay null instead of defaulting to zero.
     */
    private Long projectId;
    private String name;
    private String alias;
    private String description;
    private Long createdTime;
    private Long updatedTime;
    private String owner;

    /**
     * Gson does not call this constructor when parsing, because the class has no no-argument
     * constructor; parsed objects get their fields straight from the JSON.
     */
    public ProjectInfo(Long projectId, String name, String alias, String description, Long createdTime, Long updatedTime, String owner)
    {
        super();
        this.projectId = projectId;
        this.name = name;
        this.alias = alias;
        this.description = description;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.owner = owner;
    }

    public Long getProjectId()
    {
        return projectId;
    }

    public String getName()
    {
        return name;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getDescription()
    {
        return description;
    }

    public Long getCreatedTime()
    {
        return createdTime;
    }

    public Long getUpdatedTime()
    {
        return updatedTime;
    }

    public String getOwner()
    {
        return owner;
    }

}
