/*
 * Values Question.getQuestionType derives from its numeric type id.
 */
package edu.solnorex.constellation.contracts.diagnostics;

public enum QuestionType
{
	MultiChoiceMultiAnswer, MultiChoiceSingleAnswer
}
