/*
 * Wraps either a Contact or a SearchedGroup so both can share one sortable list. Each constructor
 * sets one of them and nulls the other, and the name, phone, opt-out and blocked queries check the
 * contact first, then the group. Equality and hashing combine both references through the
 * commons-lang builders, so wrappers match when their contacts are equal by Contact.equals and
 * their groups are equal.
 */
package com.valdetec.texter.dto;

import com.valdetec.util.StringUtil;
import com.valdetec.webclient2.dto.SearchedGroup;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class GeneralContact implements Serializable, Comparable<GeneralContact>{
    private Contact contact;
    private SearchedGroup group;
    private int index = 0;
    /**
     * Static, so setListSize changes the value seen by every instance.
     */
    private static int listSize;

    public GeneralContact(Contact contact) {
        this.contact = contact;
        this.group = null;
    }

    public GeneralContact(SearchedGroup group) {
        this.contact = null;
        this.group = group;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public SearchedGroup getGroup() {
        return group;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public static void setListSize(int listSize_) {
        listSize = listSize_;
    }

    public static int getListSize() {
        return listSize;
    }

    /**
     * 0 when there is no group or it has no members array.
     */
    public int getGroupSize() {
        if (this.group == null) {
            return 0;
        }

        if (this.group.getMembers() == null) {
            return 0;
        }

        return this.group.getMembers().length;
    }

    public void setGroup(SearchedGroup group) {
        this.group = group;
    }

    /**
     * Joins the trimmed names with one space; e.g. first null and last ' Lee ' give 'Lee'. A
     * contact without a name gives Unnamed, and a blank group name gives Unnamed group.
     */
    public String getName(){
        if(contact != null){
            String name= "";
            if (!StringUtil.isNullOrEmpty(contact.getFirstName()) || !StringUtil.isNullOrEmpty(contact.getLastName())) {
                if(StringUtil.isNullOrEmpty(contact.getFirstName())){
                    name = contact.getLastName().trim();
                } else if(StringUtil.isNullOrEmpty(contact.getLastName())){
                    name = contact.getFirstName().trim();
                } else {
                    name = contact.getFirstName().trim() + " " + contact.getLastName().trim();
                }
            }
            if(!name.isEmpty()){
                return name;
            }
            return "Unnamed";
        } else if(group != null){
            String name = group.getName().trim();
            if(name.isEmpty()){
                name = "Unnamed group";
            }
            return name;
        } else {
            return "Unnamed";
        }
    }

    /**
     * Unlike getName, this never substitutes Unnamed: first 'Ann' and last null give 'Ann', and
     * empty names give an empty string.
     */
    public String getCleanName(){
        if(contact != null && (contact.getFirstName() != null || contact.getLastName() != null)){
            return ((contact.getFirstName() != null ? contact.getFirstName() : "") + " "
                    + (contact.getLastName() != null ? contact.getLastName() : "")).trim();
        } else if(group != null){
            return group.getName().trim();
        } else {
            return "";
        }
    }

    public String getMobileNumber(){
        if (contact != null) {
            return contact.getMobileNumber();
        }
        return null;
    }

    /**
     * Groups always report false here and in isBlocked.
     */
    public boolean isOptout(){
        if(contact != null){
            return contact.isOptOut();
        }
        return false;
    }

    public boolean isBlocked(){
        if(contact != null){
            return contact.isBlocked();
        }
        return false;
    }

    public boolean isGroup() {
        return group != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof GeneralContact) {
            GeneralContact c = (GeneralContact) o;
            return new EqualsBuilder()
                    .append(this.contact, c.contact)
                    .append(this.group, c.group)
                    .build();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.contact)
                .append(this.group)
                .toHashCode();
    }

    /**
     * Compares the other name to this one, so sorting puts clean names in reverse order: Bob comes
     * before Ann.
     */
    @Override
    public int compareTo(GeneralContact generalContact) {
        return generalContact.getCleanName().compareTo(this.getCleanName());
    }
}
