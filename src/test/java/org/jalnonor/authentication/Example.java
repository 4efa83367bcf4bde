/*
 * Signs in with the name and password from the command line, prints the user and its groups, then
 * lists every member organisation with its users, and finally the organisations of the given name.
 * A refused sign-in or an unknown name is printed, not thrown, so every step still runs; any other
 * exception ends main.
 */
package org.jalnonor.authentication;

/**
 * Signs a user in and prints what each public call of BsdnAuthImpl returns. Arguments: user name
 * (nick name or uid) and password.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        BsdnAuthImpl auth = new BsdnAuthImpl();

        try {
            // With fewer than two arguments this throws ArrayIndexOutOfBoundsException before any
            // directory call.
            User user = auth.authentication(args[0], args[1]);
            System.out.println("signed in: uid=" + user.getUid() + " nickName=" + user.getNickName()
                    + " mail=" + user.getMail() + " avatar=" + user.getAvatar());
            for (Group group : user.getGroups()) {
                System.out.println("  group: " + group.getName() + " (" + group.getFullName() + ")");
            }
        } catch (CredentialsInvalidException | UserLockedException e) {
            System.out.println("sign-in refused: " + e.getMessage());
        }

        for (Member member : auth.getMembers()) {
            System.out.println("member: " + member.getMemberId() + " name=" + member.getName() + " level="
                    + member.getLevel());
            // Makes one more lookup per member, so a directory with n members costs n + 1 list
            // calls.
            System.out.println("  users: " + auth.getUsersOfMember(member.getMemberId()));
        }

        try {
            // args[0] may be a nick name or a uid, the same forms that sign-in accepts.
            for (Member member : auth.getMemersOfUser(args[0])) {
                System.out.println("member of " + args[0] + ": " + member.getMemberId() + " name=" + member.getName());
            }
        } catch (UserNameNotFoundException e) {
            System.out.println("member organisations of " + args[0] + ": " + e.getMessage());
        }
    }
}
