package org.jalnonor.authentication;

/**
 * A member organisation: its ou as memberId, its description as name and its businessCategory as
 * level.
 */
public class Member {

    private String memberId;
    private String name;
    private String level;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
