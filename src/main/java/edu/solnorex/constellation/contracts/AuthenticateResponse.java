/*
 * Holds the token read from the service's JSON, whose "Value" field fills value. Unknown fields
 * are ignored, so extra fields in the reply do not make parsing fail.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The authentication token issued for valid credentials.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AuthenticateResponse implements Serializable {
  private static final long serialVersionUID = -6064416419727541723L;

  private String value;

  public String getValue() {
    return value;
  }
  @JsonProperty(value = "Value")
  public void setValue(String value) {
    this.value = value;
  }
}
