/*
 * Plain holder for a category's code, title, group, unit and item names, each starting empty.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Category {
  private String code = "";
  private String title = "";
  private List<String> items = new ArrayList<>();
  private String group = "";
  private String unit = "";

  public String getGroup() {
    return group;
  }

  public String getTitle() {
    return title;
  }

  public String getCode() {
    return code;
  }

  public String getUnit() {
    return unit;
  }

  public List<String> getItems() {
    // Returns the live list rather than a copy, so callers add or remove items through it; the
    // list has no setter.
    return items;
  }

  public void setGroup(String value) {
    group = value;
  }

  public void setTitle(String value) {
    title = value;
  }

  public void setCode(String value) {
    code = value;
  }

  public void setUnit(String value) {
    unit = value;
  }
}
