/*
 * Marks returned by Choice.getMarkType; None covers unevaluated choices and unchecked wrong ones.
 */
package edu.solnorex.constellation.contracts.diagnostics;

public enum MarkType
{
	Correct, Incorrect, None
}
