package com.milatro.messaging;

/**
 * A change of the local data: what happened and the object it happened to.
 */
public final class MilatroChange {
    public enum Type {
        DELETE, UPDATE
    }

    public final Type type;
    public final Object object;

    public MilatroChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
