/*
 * Wraps a set of searched groups held in a field named group, exposed as getGroups and setGroups.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.SearchedGroup;

import java.util.Set;

public class GroupSearchResults {
    private Set<SearchedGroup> group;

    public Set<SearchedGroup> getGroups() {
        return group;
    }

    public void setGroups(Set<SearchedGroup> group) {
        this.group = group;
    }
}
