/*
 * Declares the public class QuizEngine, which has no fields or methods.
 */
package edu.solnorex.constellation.models;

public class QuizEngine
{
}
