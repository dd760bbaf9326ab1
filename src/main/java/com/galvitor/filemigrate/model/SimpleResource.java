/*
 * Gives Resource a do-nothing implementation: add, delete and update change nothing, put returns
 * the same object, and getUniqueId returns null.
 */
package com.galvitor.filemigrate.model;

import java.io.Serializable;

public class SimpleResource extends Resource {

    @Override
    public void add() {
        // do nothing
    }

    @Override
    public void delete() {
        // do nothing
    }

    @Override
    public Resource put() {
        // do nothing
        return this;
    }

    @Override
    public void update() {
        // do nothing
    }

    @Override
    public Serializable getUniqueId() {
        return null;
    }
}
