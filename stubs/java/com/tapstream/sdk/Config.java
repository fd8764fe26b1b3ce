// Stand-in for com.tapstream.sdk.Config of the Tapstream SDK (not served here): the account the
// events would go to.
package com.tapstream.sdk;

public class Config {

    final String accountName;

    public Config(String accountName, String developerSecret) {
        this.accountName = accountName;
    }
}
