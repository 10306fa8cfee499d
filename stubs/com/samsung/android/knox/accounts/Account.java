// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
package com.samsung.android.knox.accounts;

/**
 * An Exchange ActiveSync account as listed by ExchangeAccountPolicy.getAllEASAccounts().
 */
public class Account {

    public int id;
    public String emailAddress;
}
