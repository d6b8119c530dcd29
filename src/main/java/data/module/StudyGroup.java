/*
 * Pairs a group name with the query that selects its data files; both are set in the constructor
 * and only read afterwards.
 */
package data.module;

import java.io.Serializable;

/**
 * A named group of a study data module: the data files whose metadata satisfies the query, an
 * XQuery where-clause such as $x//age > 60.
 */
public class StudyGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String query;

    public StudyGroup(String name, String query) {
        this.name = name;
        this.query = query;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }
}
