/*
 * Declares the authentication contract: a login check that returns a User or one of several
 * checked failures, plus lookups linking members, member ids and users.
 */
package org.jalnonor.authentication;

import java.util.Collection;

public interface BsdnAuth {
    public User authentication(String userName, String password)
            throws CredentialsInvalidException, UnexpectedException, UserLockedException, UserNameNotFoundException;

    public Collection<Member> getMembers();

    public Collection<String> getUsersOfMember(String memberId);

    public Collection<Member> getMemersOfUser(String userName) throws UserNameNotFoundException;
}
