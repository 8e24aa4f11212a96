/*
 * Request keyed by a code, with name and exchange filled in by chained setters.
 */
package app.model;

public class Request {

  private String exchange;
  private String name;
  private String code = "";

  public Request(String code) {
    this.code = code;
  }

  public Request setName(String name) {
    // Returns this so calls chain, as in new Request("X").setName("n").setExchange("e").
    this.name = name;
    return this;
  }

  public Request setExchange(String exchange) {
    this.exchange = exchange;
    return this;
  }

  public String getExchange() {
    return exchange;
  }

  public Boolean isValid() {
    return true;
  }

  public Boolean isActive() {
    return true;
  }

  public String getCode() {
    return this.code;
  }

  public String getName() {
    return name;
  }
}
