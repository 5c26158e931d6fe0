package com.valdetec.webclient2.dto;

/**
 * A contact group as the server returns it after a save.
 */
public class Group {
    private long id;
    private String name;

    @Override
    public String toString() {
        return "Group{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
