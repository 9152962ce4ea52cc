/*
 * Reads the FileSize value from a book info JSON response and ignores other keys; the size stays 0
 * when the key is absent.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BookInfoResponse implements Serializable {
  private static final long serialVersionUID = -4017390319816776237L;

  private long fileSize;

  public long getFileSize() {
    return fileSize;
  }

  @JsonProperty(value = "FileSize")
  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }
}
