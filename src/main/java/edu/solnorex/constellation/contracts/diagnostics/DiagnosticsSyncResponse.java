/*
 * Maps a sync reply's "Results" array to AssessmentResult objects and its "ServerSyncTime" number
 * to a long, ignoring other keys. The list stays null when the reply lacks a results key.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiagnosticsSyncResponse implements Serializable
{
	private static final long	serialVersionUID	= 2184724530788093539L;

	private List<AssessmentResult> assessmentResultList;
	private long serverSyncTime;

	public List<AssessmentResult> getAssessmentResultList()
	{
		return assessmentResultList;
	}

	@JsonProperty("Results")
	public void setAssessmentResultList(List<AssessmentResult> assessmentResultList)
	{
		this.assessmentResultList = assessmentResultList;
	}

	public long getServerSyncTime()
	{
		return serverSyncTime;
	}

	@JsonProperty("ServerSyncTime")
	public void setServerSyncTime(long serverSyncTime)
	{
		this.serverSyncTime = serverSyncTime;
	}
}
