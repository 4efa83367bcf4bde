package org.jalnonor.authentication;

/**
 * A directory group: its cn as name and its full DN as fullName.
 */
public class Group {

    private String name;
    private String fullName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
