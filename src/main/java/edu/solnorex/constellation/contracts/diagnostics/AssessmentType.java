/*
 * Assessment kinds; AssessmentResult stores their names as strings.
 */
package edu.solnorex.constellation.contracts.diagnostics;

public enum AssessmentType
{
	Pre, Post
}
