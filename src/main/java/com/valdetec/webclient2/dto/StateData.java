/*
 * Holds two sets, one of conversation ids and one of operator ids, as a plain bean with value
 * equality, so two instances with the same contents compare equal and hash alike. The setters keep
 * the caller's set objects rather than copies, so later changes to those sets show through the
 * getters and shift the hash code.
 */
package com.valdetec.webclient2.dto;

import java.util.Set;

public class StateData {

    private Set<Long> conversationIds;
    private Set<Long> operatorIds;

    public Set<Long> getConversationIds() {
        return conversationIds;
    }

    public void setConversationIds(Set<Long> conversationIds) {
        this.conversationIds = conversationIds;
    }

    public Set<Long> getOperatorIds() {
        return operatorIds;
    }

    public void setOperatorIds(Set<Long> operatorIds) {
        this.operatorIds = operatorIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // StateData.
        if (o == null || getClass() != o.getClass()) return false;

        StateData stateData = (StateData) o;

        if (conversationIds != null ? !conversationIds.equals(stateData.conversationIds) : stateData.conversationIds != null)
            return false;
        return operatorIds != null ? operatorIds.equals(stateData.operatorIds) : stateData.operatorIds == null;
    }

    @Override
    public int hashCode() {
        int result = conversationIds != null ? conversationIds.hashCode() : 0;
        result = 31 * result + (operatorIds != null ? operatorIds.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StateData{" +
                "conversationIds=" + conversationIds +
                ", operatorIds=" + operatorIds +
                '}';
    }
}
