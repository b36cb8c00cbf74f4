/*
 * Wraps one list of MechanicEntity records under persons. The getter returns the very list that
 * was set, or null if none was.
 */
package com.dravatec.mechanic.model.entity;

import java.util.List;

/**
 * 技师列表返回
 *
 */
public class MechanicCollectionEntity {
    private List<MechanicEntity> persons;//师傅列表

    public List<MechanicEntity> getPersons() {
        return persons;
    }

    public void setPersons(List<MechanicEntity> persons) {
        this.persons = persons;
    }
}
