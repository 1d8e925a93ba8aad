// Stand-in for com.adventnet.authentication.Credential of the sign-in framework (not served by any
// registry): who is signed in (login, user, account) and the names of the account's roles.
package com.adventnet.authentication;

import java.util.List;

public class Credential {

    private final String loginName;

    private final Long userId;

    private final Long accountId;

    private final List roles;

    public Credential(String loginName, Long userId, Long accountId, List roles) {
        this.loginName = loginName;
        this.userId = userId;
        this.accountId = accountId;
        this.roles = roles;
    }

    public String getLoginName() {
        return loginName;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public List getRoles() {
        return roles;
    }
}
