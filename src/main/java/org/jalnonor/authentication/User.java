/*
 * Holds a signed-in user's profile as plain fields filled through setters; nothing is checked or
 * derived here, so each getter returns whatever was last stored, and null until then.
 */
package org.jalnonor.authentication;

import java.util.Collection;

/**
 * A signed-in user: uid, nick name, mail, avatar URL and the groups that list the user.
 */
public class User {

    private String uid;
    private String avatar;
    private String nickName;
    private String mail;
    /**
     * Kept by reference: setGroups stores the caller's collection and getGroups hands back that
     * same object, so changes on either side show through.
     */
    private Collection<Group> groups;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public Collection<Group> getGroups() {
        return groups;
    }

    public void setGroups(Collection<Group> groups) {
        this.groups = groups;
    }
}
