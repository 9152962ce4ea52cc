/*
 * One section reference from JSON: a book code, section id and title, navigation point id, and
 * start and end positions kept as strings exactly as received. Unknown keys are ignored, and each
 * field keeps its Java default (null or 0) when its key is absent.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LearningObjectiveSection implements Serializable
{
	private static final long	serialVersionUID	= -4817204744953164372L;

	private String				bookCode;
	private String				endPos;
	private int					id;
	private String				navPointId;
	private int					sectionId;
	private String				sectionTitle;
	/**
	 * Positions are opaque strings here; nothing checks that start precedes end.
	 */
	private String				startPos;

	public String getBookCode()
	{
		return bookCode;
	}

	@JsonProperty("BookCode")
	public void setBookCode(String bookCode)
	{
		this.bookCode = bookCode;
	}

	public String getEndPos()
	{
		return endPos;
	}

	@JsonProperty("EndPos")
	public void setEndPos(String endPos)
	{
		this.endPos = endPos;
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

	public String getNavPointId()
	{
		return navPointId;
	}

	@JsonProperty("NavPointId")
	public void setNavPointId(String navPointId)
	{
		this.navPointId = navPointId;
	}

	public int getSectionId()
	{
		return sectionId;
	}

	@JsonProperty("SectionId")
	public void setSectionId(int sectionId)
	{
		this.sectionId = sectionId;
	}

	public String getSectionTitle()
	{
		return sectionTitle;
	}

	@JsonProperty("SectionTitle")
	public void setSectionTitle(String sectionTitle)
	{
		this.sectionTitle = sectionTitle;
	}

	public String getStartPos()
	{
		return startPos;
	}

	@JsonProperty("StartPos")
	public void setStartPos(String startPos)
	{
		this.startPos = startPos;
	}

}
