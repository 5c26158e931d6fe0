/*
 * A contacts-table row: the inherited keys and device id, plus text columns for names, phone,
 * email, address and business details, and blocked and opt-out flags stored as integers. Two kinds
 * of equality exist side by side. equals and hashCode treat the unique address as identity and use
 * the mobile number only when both addresses are null. mEquals compares every column field, keys
 * included. Name helpers build display text from firstName and lastName rather than from the
 * stored fullName column, and several setters are aliases that write the same field.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;
import com.valdetec.util.StringUtil;

import java.io.Serializable;

@DatabaseUtil.DatabaseTable(name = "contacts")
public class Contact extends ChildDto implements Named, Serializable {

    @DatabaseUtil.DatabaseColumn(column = "first_name", type = "VARCHAR(100)")
    public String firstName;
    @DatabaseUtil.DatabaseColumn(column = "last_name", type = "VARCHAR(100)")
    public String lastName;
    @DatabaseUtil.DatabaseColumn(column = "email", type = "VARCHAR(100)")
    public String email;
    @DatabaseUtil.DatabaseColumn(column = "mobile_number", type = "VARCHAR(500)")
    public String mobileNumber;
    /**
     * The only UNIQUE column in this table, and the value equals and hashCode use as the contact's
     * identity once set.
     */
    @DatabaseUtil.DatabaseColumn(column = "address", type = "VARCHAR(500) UNIQUE")
    public String address;
    @DatabaseUtil.DatabaseColumn(column = "addressLine1", type = "VARCHAR(500)")
    public String addressLine1;
    @DatabaseUtil.DatabaseColumn(column = "addressLine2", type = "VARCHAR(500)")
    public String addressLine2;
    @DatabaseUtil.DatabaseColumn(column = "loc", type = "VARCHAR(200)")
    public String loc;
    @DatabaseUtil.DatabaseColumn(column = "notes", type = "VARCHAR(500)")
    public String notes;
    @DatabaseUtil.DatabaseColumn(column = "businessName", type = "VARCHAR(200)")
    public String businessName;
    @DatabaseUtil.DatabaseColumn(column = "jobTitle", type = "VARCHAR(100)")
    public String jobTitle;
    @DatabaseUtil.DatabaseColumn(column = "city", type = "VARCHAR(50)")
    public String city;
    @DatabaseUtil.DatabaseColumn(column = "state", type = "VARCHAR(50)")
    public String state;
    @DatabaseUtil.DatabaseColumn(column = "zipcode", type = "VARCHAR(20)")
    public String zipcode;
    @DatabaseUtil.DatabaseColumn(column = "country", type = "VARCHAR(100)")
    public String country;
    @DatabaseUtil.DatabaseColumn(column = "custom1", type = "VARCHAR(100)")
    public String custom1;
    @DatabaseUtil.DatabaseColumn(column = "custom2", type = "VARCHAR(100)")
    public String custom2;
    @DatabaseUtil.DatabaseColumn(column = "fullName", type = "VARCHAR(100)")
    public String fullName;
    /**
     * Stored in an INT column defaulting to 0; the same holds for optOut below.
     */
    @DatabaseUtil.DatabaseColumn(column = "blocked", type = "INT DEFAULT 0")
    public boolean blocked;
    @DatabaseUtil.DatabaseColumn(column = "optOut", type = "INT DEFAULT 0")
    public boolean optOut;

    /**
     * Carries no column annotation, unlike the fields above, and neither mEquals, equals nor
     * hashCode reads it; toString does print it.
     */
    public boolean isNotvalid;
    /**
     * Table description created once from Contact.class and shared by every instance.
     */
    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(Contact.class);

    public boolean isNotValid() {
        return isNotvalid;
    }

    public void setIsNotValid(boolean notValid) {
        isNotvalid = notValid;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * getLocation, setLocation and setLoc all read or write the same loc field.
     */
    public String getLocation() {
        return loc;
    }

    public void setLocation(String loc) {
        this.loc = loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Company is an alias for businessName; setCompany and setBusinessName write the same field.
     */
    public String getCompany() {
        return businessName;
    }

    public void setCompany(String company) {
        this.businessName = company;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Postal code maps to zipcode; setPostalCode and setZipcode are interchangeable.
     */
    public String getPostalCode() {
        return zipcode;
    }

    public void setPostalCode(String zip) {
        this.zipcode = zip;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isOptOut() {
        return optOut;
    }

    public void setOptOut(boolean optOut) {
        this.optOut = optOut;
    }

    /**
     * True when StringUtil reports both names null or empty, or when the first name matches
     * Unnamed ignoring case; e.g. first UNNAMED with last Lee gives true, while an empty first
     * name with last Lee gives false.
     */
    public boolean isUnnamed() {

        String firstName = getFirstName();
        String lastName = getLastName();

        if (StringUtil.isNullOrEmpty(firstName) && StringUtil.isNullOrEmpty(lastName))
            return true;

        if (StringUtil.equalsIgnoreCase(firstName, "Unnamed"))
            return true;
        return false;
    }

    /**
     * Returns the stored fullName column as is; it is not recomputed from firstName and lastName,
     * see getFullNameFromFirstLast.
     */
    public String getFullName() {
        return this.fullName;
    }

    /**
     * Each name is checked for emptiness before trimming, so a blank name adds nothing and no
     * stray space: first '  ' and last ' Lee ' yield 'Lee'; first 'Ann' and last null yield 'Ann';
     * both null yield an empty string.
     */
    public String getFullNameFromFirstLast() {
        String result = "";

        if (firstName != null && !firstName.isEmpty()) {
            result += this.firstName.trim();
        }
        if (lastName != null && !lastName.isEmpty()) {
            if (!result.isEmpty()) {
                result += " ";
            }
            result += this.lastName.trim();
        }
        return result;
    }

    /**
     * Strict field-by-field comparison of every annotated column, case-sensitive, with null equal
     * only to null, plus deviceId, id and _id; isNotvalid is ignored. Two copies of one contact
     * that differ only in notes are equal under equals but not here.
     */
    public boolean mEquals(Object object) {
        if (this == object)
            return true;
        if (object instanceof Contact) {
            Contact that = (Contact) object;
            if (this.address != null ? !this.address.equals(that.address) : that.address != null)
                return false;
            if (this.addressLine1 != null ? !this.addressLine1.equals(that.addressLine1) : that.addressLine1 != null)
                return false;
            if (this.addressLine2 != null ? !this.addressLine2.equals(that.addressLine2) : that.addressLine2 != null)
                return false;
            if (this.blocked != that.blocked)
                return false;
            if (this.businessName != null ? !this.businessName.equals(that.businessName) : that.businessName != null)
                return false;
            if (this.city != null ? !this.city.equals(that.city) : that.city != null)
                return false;
            if (this.country != null ? !this.country.equals(that.country) : that.country != null)
                return false;
            if (this.custom1 != null ? !this.custom1.equals(that.custom1) : that.custom1 != null)
                return false;
            if (this.custom2 != null ? !this.custom2.equals(that.custom2) : that.custom2 != null)
                return false;
            if (this.email != null ? !this.email.equals(that.email) : that.email != null)
                return false;
            if (this.firstName != null ? !this.firstName.equals(that.firstName) : that.firstName != null)
                return false;
            if (this.lastName != null ? !this.lastName.equals(that.lastName) : that.lastName != null)
                return false;
            if (this.jobTitle != null ? !this.jobTitle.equals(that.jobTitle) : that.jobTitle != null)
                return false;
            if (this.fullName != null ? !this.fullName.equals(that.fullName) : that.fullName != null)
                return false;
            if (this.loc != null ? !this.loc.equals(that.loc) : that.loc != null)
                return false;
            if (this.mobileNumber != null ? !this.mobileNumber.equals(that.mobileNumber) : that.mobileNumber != null)
                return false;
            if (this.notes != null ? !this.notes.equals(that.notes) : that.notes != null)
                return false;
            if (this.optOut != that.optOut)
                return false;
            if (this.state != null ? !this.state.equals(that.state) : that.state != null)
                return false;
            if (this.zipcode != null ? !this.zipcode.equals(that.zipcode) : that.zipcode != null)
                return false;
            if (this.deviceId != that.deviceId)
                return false;
            if (this.getId() != that.getId())
                return false;
            return this._id == that._id;
        } else
            return false;
    }


    /**
     * Identity check used by hash-based collections, consistent with hashCode below.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object instanceof Contact) {
            Contact that = (Contact) object;

            // When neither side has an address, the mobile number decides, and a null mobile
            // number never matches, so two contacts with neither address nor mobile number are
            // unequal unless they are the same object.
            if (this.address == null && that.address == null) {
                //this is an unsaved object
                if (getMobileNumber() == null || !getMobileNumber().equals(that.getMobileNumber())) {
                    return false;
                }
                return true;
            }

            // When only one side has an address the method falls through to false, e.g. a contact
            // with an address against a copy without one but with the same mobile number.
            if (this.address != null && that.address != null) {
                return this.address.equals(that.address);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Omits fullName, deviceId, id and _id.
        return "Contact{" +
                "address='" + address + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", addressLine1='" + addressLine1 + '\'' +
                ", addressLine2='" + addressLine2 + '\'' +
                ", loc='" + loc + '\'' +
                ", notes='" + notes + '\'' +
                ", businessName='" + businessName + '\'' +
                ", jobTitle='" + jobTitle + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", zipcode='" + zipcode + '\'' +
                ", country='" + country + '\'' +
                ", custom1='" + custom1 + '\'' +
                ", custom2='" + custom2 + '\'' +
                ", blocked=" + blocked +
                ", optOut=" + optOut +
                ", isNotvalid=" + isNotvalid +
                '}';
    }

    /**
     * Hashes address, and mobileNumber only when address is null, with the 7/31 scheme, and a
     * null contributes 0. When both
     * are null: 31 * (31 * 7 + 0) + 0 = 6727.
     */
    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + (address == null ? 0 : address.hashCode());
        // The mobile number counts only when address is null, mirroring equals, so contacts equal
        // by address hash alike even if their mobile numbers differ.
        result = 31 * result + (address != null || mobileNumber == null ? 0 : mobileNumber.hashCode());
        return result;
    }

    /**
     * Replaces all eighteen text fields with empty strings and leaves flags, ids and deviceId
     * unchanged; afterwards address is non-null, so equals compares by address alone.
     */
    public void fillWithEmptyValues() {
        this.address = "";
        this.addressLine1 = "";
        this.addressLine2 = "";
        this.mobileNumber = "";
        this.firstName = "";
        this.lastName = "";
        this.loc = "";
        this.email = "";
        this.notes = "";
        this.businessName = "";
        this.jobTitle = "";
        this.city = "";
        this.state = "";
        this.zipcode = "";
        this.country = "";
        this.custom1 = "";
        this.custom2 = "";
        this.fullName = "";
    }
}
