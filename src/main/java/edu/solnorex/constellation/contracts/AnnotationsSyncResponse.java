/*
 * Carries an annotation sync result: a list of added or updated annotations, a list of deleted
 * ones, and the server sync time. JSON keys are named only on the setters, which Jackson uses when
 * reading a response, and unknown keys are ignored.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationsSyncResponse implements Serializable {

  private List<Annotation> addedUpdated;
  private List<Annotation> deleted;
  private long serverSynctime;

  private static final long serialVersionUID = -3979734378825317780L;

  public List<Annotation> getAddedUpdated() {
    return addedUpdated;
  }

  @JsonProperty("AddedUpdatedAnnotations")
  public void setAddedUpdated(List<Annotation> addedUpdated) {
    this.addedUpdated = addedUpdated;
  }

  public List<Annotation> getDeleted() {
    return deleted;
  }

  @JsonProperty("DeletedAnnotations")
  public void setDeleted(List<Annotation> deleted) {
    this.deleted = deleted;
  }

  public long getServerSynctime() {
    return serverSynctime;
  }

  @JsonProperty("ServerSyncTime")
  public void setServerSynctime(long serverSynctime) {
    this.serverSynctime = serverSynctime;
  }

}
