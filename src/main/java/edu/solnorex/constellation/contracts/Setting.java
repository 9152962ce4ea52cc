/*
 * One key and value pair read from JSON, with "Key" and "Value" mapped onto the fields and any
 * other fields ignored. Both are kept as strings, whatever the JSON holds.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One key and value of the user context's settings, such as MustUpgrade.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Setting implements Serializable {
  private static final long serialVersionUID = 7158331650429175042L;

  private String key;
  private String value;

  public String getKey() {
    return key;
  }
  @JsonProperty(value = "Key")
  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }
  @JsonProperty(value = "Value")
  public void setValue(String value) {
    this.value = value;
  }
}
