/*
 * Minimal entity for the example and tests. Envers records a revision for each insert or change,
 * and Hibernate Search indexes its text field, so changing the text gives both a new revision and
 * new index content.
 */
package com.zenveza.scale4j.persistent.example;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.envers.Audited;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;

/**
 * The example's entity: audited and full-text indexed.
 */
@Entity
@Audited
@Indexed
public class Note {
    /**
     * Left null until persist, when Hibernate generates it.
     */
    @Id
    @GeneratedValue
    private Long id;

    @Field
    private String text;

    public Note() {
    }

    public Note(String text) {
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    public void setText(String text) {
        this.text = text;
    }
}
