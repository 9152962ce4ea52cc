/*
 * Event kinds with the numeric codes stored in each event's type field; getEnum maps a code back
 * to its kind.
 */
package edu.solnorex.constellation.eventcapture;

public enum EventCaptureType
{
  ActivitySessionBegin(5),
  ActivitySessionEnd(6),
  SearchEvent(7),
  PrintEvent(8),
  ScrollEvent(9),
  DownloadAlternateContent(10),             
  KnowledgeCheck(11),             
  ReviewGuide(12),             
  SectionNavigation(13);    
	
	public final int value; 

	private EventCaptureType(int value)
	{
		this.value = value;
	}
	
        @Override
        public String toString() 
        {
          // Returns the name of the constant whose code matches this one's; the codes are
          // distinct, so that is this constant's own name.
          for (EventCaptureType type : EventCaptureType.values()) 
          { 
            if (type.value == this.value) { return type.name(); } 
          }
          return null;
        }
        
       	public static EventCaptureType getEnum(int value) 
        {
          for (EventCaptureType type : EventCaptureType.values()) 
          { 
            if (type.value == value) { return type; } 
          } 
          // An unknown code throws IllegalArgumentException with no message.
          throw new IllegalArgumentException();
        }
}
