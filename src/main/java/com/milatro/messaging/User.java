/*
 * A user known by id, whose name stays null until setName.
 */
package com.milatro.messaging;

public final class User {
    public String id;
    public String name;

    public User(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
