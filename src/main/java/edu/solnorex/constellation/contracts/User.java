/*
 * A user record read from JSON, with each setter naming its JSON field, and Serializable with a
 * fixed id. The comparator ranks users by username, ignoring case. getUserDefinedIdLowercase gives
 * that username lowered under the default locale.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The signed-in user, as sent in the mobile user context and stored in the users table.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class User implements Serializable {
  private static final long serialVersionUID = 5312694372089571530L;

  /**
   * Orders users by username; users without one go last.
   */
  public static Comparator<User> UserUsernameComparator = new Comparator<User>() {
    @Override
    public int compare(User lhs, User rhs) {
      if (lhs.getUserDefinedId() == null) {
        return rhs.getUserDefinedId() == null ? 0 : 1;
      }
      if (rhs.getUserDefinedId() == null) {
        return -1;
      }
      // compareToIgnoreCase compares character by character after case folding, so "alice" and
      // "ALICE" compare as equal.
      return lhs.getUserDefinedId().compareToIgnoreCase(rhs.getUserDefinedId());
    }
  };

  /**
   * The service's numeric id; it stays 0 when the JSON has no Id field.
   */
  private long id;
  private String avatarUrl;
  private String emailAddress;
  private String firstName;
  private String lastName;
  private String role;
  private String userDefinedId;

  public long getId() {
    return id;
  }
  @JsonProperty(value = "Id")
  public void setId(long id) {
    this.id = id;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }
  @JsonProperty(value = "AvatarUrl")
  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public String getEmailAddress() {
    return emailAddress;
  }
  @JsonProperty(value = "EmailAddress")
  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public String getFirstName() {
    return firstName;
  }
  @JsonProperty(value = "FirstName")
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }
  @JsonProperty(value = "LastName")
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getRole() {
    return role;
  }
  @JsonProperty(value = "Role")
  public void setRole(String role) {
    this.role = role;
  }

  /**
   * The username the user signs in with.
   */
  public String getUserDefinedId() {
    return userDefinedId;
  }
  @JsonProperty(value = "UserDefinedId")
  public void setUserDefinedId(String userDefinedId) {
    this.userDefinedId = userDefinedId;
  }

  /**
   * Lowercased the same way as the per-user storage directory and database names.
   */
  public String getUserDefinedIdLowercase() {
    // Null stays null instead of throwing. The case mapping follows the device's default locale.
    return userDefinedId == null ? null : userDefinedId.toLowerCase(Locale.getDefault());
  }
}
