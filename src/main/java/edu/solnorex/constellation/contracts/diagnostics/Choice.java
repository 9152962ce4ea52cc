/*
 * One answer option of a question, read from JSON, with local checked and evaluated flags driven
 * by Question.evaluate, Question.reset and AssessmentData.populateAnswers.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Choice implements Serializable
{
	private static final long	serialVersionUID	= 1370003234641965826L;

	private int					id;
	private String				description;
	private boolean				isCorrect;
	private String				metadata;

	private boolean				isChecked			= false;
	private boolean				isEvaluated			= false;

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

	public boolean isCorrect()
	{
		return isCorrect;
	}

	@JsonProperty("IsCorrect")
	public void setCorrect(boolean isCorrect)
	{
		this.isCorrect = isCorrect;
	}

	public String getMetadata()
	{
		return metadata;
	}

	@JsonProperty("Metadata")
	public void setMetadata(String metadata)
	{
		this.metadata = metadata;
	}

	/**
	 * Returns a boxed Boolean, but the underlying field is primitive and never null.
	 */
	public Boolean isChecked()
	{
		return isChecked;
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}

	public void evaluate()
	{
		isEvaluated = true;
	}

	public void reset()
	{
		isChecked = false;
		isEvaluated = false;
	}

	public boolean isEvaluated()
	{
		return isEvaluated;
	}

	/**
	 * True when the checked state matches correctness: checked and correct, or unchecked and
	 * incorrect.
	 */
	public boolean isCorrectlyAnswered()
	{
		if (isChecked)
		{
			return isCorrect;
		}
		else
		{
			return !isCorrect;
		}
	}

	/**
	 * Before evaluation every choice shows None. Afterwards, checked choices show whether they
	 * were right, an unchecked correct choice still shows Correct, and unchecked wrong choices
	 * stay None.
	 */
	public MarkType getMarkType()
	{
		if (!isEvaluated)
		{
			return MarkType.None;
		}

		if (isChecked)
		{
			if (isCorrect)
			{
				return MarkType.Correct;
			}
			else
			{
				return MarkType.Incorrect;
			}
		}
		else
		{
			if (isCorrect)
			{
				return MarkType.Correct;
			}
			else
			{
				return MarkType.None;
			}
		}
	}
}
