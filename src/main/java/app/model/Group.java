/*
 * Named group holding one PriceLevel per account number, sorted by name without regard to case.
 */
package app.model;

import app.common.StockData;
import app.model.portfolio.PriceLevel;
import java.util.HashMap;

public class Group implements Comparable<Group> {

  private String name = "";
  private HashMap<String, PriceLevel> items = new HashMap<>();

  public void putItem(String key, PriceLevel priceLevel) {
    // Stamps the level with this group's name before storing it; putting under an existing key
    // replaces the old level.
    priceLevel.setLabel(this.name);
    items.put(key, priceLevel);
  }

  public PriceLevel getItem(String key) {
    return items.get(key);
  }

  public Group() {}

  public Group(String name) {
    this();
    this.name = name;
    // Seeds an unlabeled PriceLevel for each account in StockData.accounts as it is now; accounts
    // added later get an entry only through putItem.
    for (int i = 0; i < StockData.accounts.size(); i++) {
      String key = StockData.accounts.get(i).getAccountNumber();
      items.put(key, new PriceLevel());
    }
  }

  public String getName() {
    return this.name;
  }

  @Override
  public int compareTo(Group group) {
    return this.getName().compareToIgnoreCase(group.getName());
  }
}
