/*
 * One answer to a question, Serializable with a fixed id. id has a setter but no getter. choices
 * holds the chosen choice ids as strings.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import java.io.Serializable;
import java.util.List;

/**
 * The choice ids a user picked for one question.
 */
public class Answer implements Serializable
{
	private static final long	serialVersionUID	= -6406924542170358441L;

	private int					id;
	private List<String>		choices;

	public void setId(int id)
	{
		this.id = id;
	}

	public List<String> getChoices()
	{
		return this.choices;
	}

	public void setChoices(List<String> choices)
	{
		this.choices = choices;
	}
}
