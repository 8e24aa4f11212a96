/*
 * Reference entry with a code, a name and a description, plus an on/off flag that starts off and
 * flips through enable and disable.
 */
package app.model;

public class Reference {
  private String alias = null;
  private boolean enabled = false;
  private String code;
  private String name;
  private String description;

  public Reference(String code, String name, String description) {
    this.code = code;
    this.name = name;
    this.description = description;
  }

  public void setDescription(String value) {
    this.description = value;
  }

  public String getName() {
    return this.name;
  }

  public String getCode() {
    return this.code;
  }

  public String getDescription() {
    return this.description;
  }

  public void enable() {
    enabled = true;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void disable() {
    enabled = false;
  }

  public String getDisplayName() {
    // An alias takes precedence when it is set; while alias holds its initial null, the display
    // name is the code.
    if (alias != null) return alias;
    else {
      return this.code;
    }
  }
}
