/*
 * Shared contract for a mobile number and a first and last name, each with getter and setter.
 */
package com.valdetec.texter.dto;

public interface Named {

    public String getMobileNumber();

    public void setMobileNumber(String number);

    public String getFirstName();

    public void setFirstName(String firstName);

    public String getLastName();

    public void setLastName(String lastName);

}
