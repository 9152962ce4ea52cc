/*
 * Converts a question-to-answers map to and from one delimited string, which DiagnosticsDb keeps
 * in its answers column. Each question is written as guid:answer1,answer2 followed by a semicolon.
 */
package edu.solnorex.constellation.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class DiagnosticsDbHelper
{
    private static final String ANSWER_DELIMITER = ",";
    private static final String QUESTION_DELIMITER = ";";
    private static final String QUESTION_ANSWER_SEPARATER = ":";

    private static final String LOG_TAG = "DiagnosticsDbHelper";


    /**
     * Splits on semicolons, then splits each part on colons, using part 0 as the key and part 1,
     * split on commas, as the list. For q1:a,b;q2:c; this gives q1 to [a, b] and q2 to [c]. An
     * empty string gives an empty table, because its only part has no colon. Text after a second
     * colon is ignored.
     */
    public Hashtable<String, ArrayList<String>> buildAnswers(String answersString)
    {
        Hashtable<String, ArrayList<String>> answers = new Hashtable<String, ArrayList<String>>();
        String[] questions = answersString.trim().split(QUESTION_DELIMITER);
        for(int i=0; i < questions.length; i++ )
        {
            Log.d(LOG_TAG, questions[i]);
            String[] questionAnswer = questions[i].split(QUESTION_ANSWER_SEPARATER);

            if(questionAnswer.length > 1)
            {
                String guid = questionAnswer[0];
                String[] answersArray = questionAnswer[1].split(ANSWER_DELIMITER);
                ArrayList<String> answerList = new ArrayList<String>(Arrays.asList(answersArray));
                answers.put(guid, answerList);
            }
        }
        return answers;
    }

    /**
     * Questions with an empty answer list are left out, and the trailing comma of each list is cut
     * before it is appended. Questions come in the Hashtable's key iteration order, not insertion
     * order.
     */
    public String buildAnswersString (Hashtable<String, ArrayList<String>> answers)
    {
        StringBuilder selected = new StringBuilder();
        for(String guid : answers.keySet())
        {
            StringBuilder selectedAnswers = new StringBuilder();
            for(String answer : answers.get(guid))
            {
                selectedAnswers.append(answer);
                selectedAnswers.append(ANSWER_DELIMITER);
            }
            if(selectedAnswers.length() > 0)
            {
                selectedAnswers.setLength(selectedAnswers.length() - 1);
                selected.append(guid);
                selected.append(QUESTION_ANSWER_SEPARATER);
                selected.append(selectedAnswers.toString());
                selected.append(QUESTION_DELIMITER);
            }
        }
        return selected.toString();
    }
}
