/*
 * Serializable record of an item's name, weight, category, unit and timestamp, with plain getters
 * and setters.
 */
package app.model;

import java.io.Serializable;

public class Item implements Serializable {
  private String name = "";
  private double weight = 0d;
  private String category = "";
  private String unit = "";
  /**
   * Starts at zero; the setter stores whatever long it is given, without checking or converting
   * it.
   */
  private long timestamp = 0L;

  public void setWeight(double value) {
    weight = value;
  }

  public String getName() {
    return name;
  }

  public void setUnit(String value) {
    unit = value;
  }

  public String getUnit() {
    return unit;
  }

  public double getWeight() {
    return weight;
  }

  public String getCategory() {
    return category;
  }

  public void setName(String value) {
    name = value;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public void setCategory(String value) {
    category = value;
  }

  public void setTimestamp(long value) {
    this.timestamp = value;
  }
}
