/*
 * A question read from JSON, with its choices under the "Answers" key plus linked learning
 * objectives. It grades in two ways. evaluate inspects each Choice's checked state and stores one
 * correctness flag. isCorrectAnswer compares choice id strings from an AssessmentResult with the
 * choices marked correct, without touching any flag.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Question implements Serializable
{
	private static final long		serialVersionUID	= 4451509308848745568L;

	private List<Choice>			choices				= new ArrayList<Choice>();
	private String					description;
	private int						id;

	private List<LearningObjective>	learningObjectives	= new ArrayList<LearningObjective>();
	private boolean					isEvaluated;
	private boolean					isCorrectlyAnswered;
	private int						questionTypeId;

	public List<Choice> getChoices()
	{
		return choices;
	}

	@JsonProperty("Answers")
	public void setChoices(List<Choice> choices)
	{
		this.choices = choices;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isCorrectlyAnswered()
	{
		return this.isCorrectlyAnswered;
	}

	public boolean isEvaluated()
	{
		return isEvaluated;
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

	public List<LearningObjective> getLearningObjectives()
	{
		return learningObjectives;
	}

	@JsonProperty("LearningObjectives")
	public void setLearningObjectives(List<LearningObjective> learningObjectives)
	{
		this.learningObjectives = learningObjectives;
	}

	public int getQuestionTypeId()
	{
		return questionTypeId;
	}

	@JsonProperty("QuestionType")
	public void setQuestionTypeId(int questionTypeId)
	{
		this.questionTypeId = questionTypeId;
	}

	/**
	 * Type id 0 means multiple answers; any other id means a single answer.
	 */
	public QuestionType getQuestionType()
	{
		if (questionTypeId == 0)
		{
			return QuestionType.MultiChoiceMultiAnswer;
		}
		else
		{
			return QuestionType.MultiChoiceSingleAnswer;
		}
	}

	/**
	 * Returns the first section of the first objective, or null when either list is null or empty.
	 */
	public LearningObjectiveSection getLearningObjectiveSection()
	{
		LearningObjective learningObjective = null;
		LearningObjectiveSection learningObjectiveSection = null;
		
		if (learningObjectives != null && learningObjectives.size() > 0) {
            learningObjective = learningObjectives.get(0);
            if (learningObjective.getLearningObjectiveSections() != null && learningObjective.getLearningObjectiveSections().size() > 0) {
                learningObjectiveSection = learningObjective.getLearningObjectiveSections().get(0);
            }
        }
		
		return learningObjectiveSection;
	}

	/**
	 * Starts true and turns false at any choice answered wrongly, yet still evaluates every choice
	 * so each can report a mark. With correct A and incorrect B, checking only A stays true, while
	 * checking both fails on B. A question with no choices counts as correct.
	 */
	public void evaluate()
	{
		isCorrectlyAnswered = true;
		for (Choice choice : choices)
		{
			choice.evaluate();
			if (!choice.isCorrectlyAnswered())
				isCorrectlyAnswered = false;
		}

		this.isEvaluated = true;
	}

	public void reset()
	{
		this.isEvaluated = false;

		for (Choice choice : choices)
		{
			choice.reset();
		}
	}
	
	public List<Integer> getCorrectChoices()
	{
		List<Integer> correctChoices = new ArrayList<Integer>();
		
		for (Choice choice : choices)
		{
			if (choice.isCorrect())
			{
				correctChoices.add(choice.getId());
			}
		}
		
		return correctChoices;
	}
	
	public boolean isCorrectAnswer(Answer answer)
	{
		// The count check runs first. With correct choices 3 and 5, answer ["3"] fails here, while
		// ["3","9"] passes the count but fails because 9 is not a correct choice.
		if (getNumberOfCorrectChoices() != answer.getChoices().size())
		{
			return false;
		}
		
		boolean allAnswersAreCorrect = true;
		for (String choiceId : answer.getChoices())
		{
			// Once false, the flag stays false for the rest of the loop.
			if (allAnswersAreCorrect && isOneOfTheCorrectChoices(choiceId))
			{
				allAnswersAreCorrect = true;
			}
			else
			{
				allAnswersAreCorrect = false;
			}
		}
		
		return allAnswersAreCorrect;
	}
	
	private int getNumberOfCorrectChoices()
	{
		int numOfCorrectChoices = 0;
		for (Choice choice : choices)
		{
			if (choice.isCorrect())
			{
				numOfCorrectChoices++;
			}
		}
		
		return numOfCorrectChoices;
	}
	
	private boolean isOneOfTheCorrectChoices(String choiceId)
	{
		for (Choice choice : choices)
		{
			// Integer.parseInt throws NumberFormatException on a non-numeric id string.
			if (choice.isCorrect() && choice.getId() == Integer.parseInt(choiceId))
			{
				return true;
			}
		}
		
		return false;
	}
}
