/*
 * Holds one contact's identity, phone, name, postal and flag data as a plain object with no logic
 * beyond equality and a short text form. Mobile number, loc, phone key and the deleted flag have
 * getters only, while the descriptive fields each pair a getter with a setter.
 */
package com.valdetec.webclient2.dto;

/**
 * A contact as the server sends it (contact/list, contact/save, session updates, conversation
 * contacts). Field names are the JSON keys. Equality is by server id and address.
 */
public class Contact {
    /**
     * Server id; together with address it decides equals and hashCode, so changing either after
     * putting the contact in a hash set or map loses it there.
     */
    private long id;
    /**
     * Not part of equals or hashCode, so two contacts differing only here count as equal.
     */
    private long deviceId;
    private String address;
    /**
     * No setter here, so this class only reads it; Conversation shows it in place of a name when
     * both names are missing.
     */
    private String mobileNumber;
    private String firstName;
    private String lastName;
    private String notes;
    private String email;
    /**
     * Read-only here, like phoneKey and deleted.
     */
    private String loc;
    private String businessName;
    private String jobTitle;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zipcode;
    private String country;
    private String custom1;
    private String custom2;
    private String phoneKey;
    private boolean blocked;
    private boolean optOut;
    /**
     * Readable but not settable here; it shows in toString but plays no part in equality.
     */
    private boolean deleted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMobileNumber() {
        return mobileNumber;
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

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoc() {
        return loc;
    }

    public String getBusinessName() {
        return businessName;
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

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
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

    public String getZipcode() {
        return zipcode;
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

    public String getPhoneKey() {
        return phoneKey;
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

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Contact.
        if (o == null || getClass() != o.getClass()) return false;

        Contact contact = (Contact) o;

        if (id != contact.id) return false;
        // Two null addresses match, so contacts with the same id and no address are equal.
        return address != null ? address.equals(contact.address) : contact.address == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its halves; e.g. id 5 with a null address
        // gives 5, then 31*5+0 = 155.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (address != null ? address.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists only the id, device id, address, mobile number and deleted flag; names and postal
        // fields are left out.
        return "Contact{" +
                "id=" + id +
                ", deviceId=" + deviceId +
                ", address='" + address + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", deleted=" + deleted +
                '}';
    }
}
