/*
 * A learning objective read from JSON with capitalised keys: an integer id, a description and a
 * list of sections. Question.getLearningObjectiveSection reads only the first section of the first
 * objective. This list may be null when its key is missing, and that method checks for null.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LearningObjective implements Serializable
{
	private static final long	serialVersionUID	= -5342895749631176476L;

	private String				description;
	private int					id;
	private List<LearningObjectiveSection>	learningObjectiveSections;

	public String getDescription()
	{
		return description;
	}

	@JsonProperty("Description")
	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getId()
	{
		return id;
	}

	@JsonProperty("Id")
	public void setId(int id)
	{
		this.id = id;
	}

	public List<LearningObjectiveSection> getLearningObjectiveSections()
	{
		return learningObjectiveSections;
	}

	@JsonProperty("LearningObjectiveSections")
	public void setLearningObjectiveSections(List<LearningObjectiveSection> learningObjectiveSections)
	{
		this.learningObjectiveSections = learningObjectiveSections;
	}

}
