package app.model.portfolio;

/**
 * A bank account of one trading account, from the BankAccount reply (ResponseParser) or the
 * legacy viewBankAccount row (JsonParser). Account type "I" is the investor (RDN) account, and a
 * default flag of 1 marks the account that withdrawals are paid to.
 */
public class BankAccount {
    private String code;
    private String name;
    private String branch;
    private String accountNumber;
    private String accountName;
    private String bankName;
    private String accountType;
    private String currency;
    private int status;
    private int defaultFlag;

    public String getAccountNumber() { return accountNumber;}
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber;}
    /** The holder's name ("underName"). */
    public String getAccountName() { return accountName;}
    public void setHolderName(String holderName) { this.accountName = holderName;}
    public String getBankName() { return bankName;}
    public void setBankName(String bankName) { this.bankName = bankName;}
    public String getAccountType() { return accountType;}
    public void setAccountType(String accountType) { this.accountType = accountType;}
    public int getDefaultFlag() { return defaultFlag;}
    public void setDefaultAccount(int defaultFlag) { this.defaultFlag = defaultFlag;}
    public void setCode(String code) { this.code = code;}
    public void setName(String name) { this.name = name;}
    public void setBranch(String branch) { this.branch = branch;}
    public void setCurrency(String currency) { this.currency = currency;}
    public void setStatus(int status) { this.status = status;}
}
