/*
 * Base record of a code and a name with an active flag, which the constructor clears; OrderProfile
 * builds on it.
 */
package app.model;

public class Profile {
  private String code;
  private String name;
  private boolean active;

  public Profile(String code, String name) {
    this.code = code;
    this.name = name;
    this.active = false;
  }

  public String getName() {
    return name;
  }

  public String getCode() {
    return code;
  }

  public boolean isActive() {
    return active;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setCode(String code) {
    this.code = code;
  }

  /**
   * Only this setter changes the flag after construction.
   */
  public void setActive(boolean value) {
    this.active = value;
  }
}
