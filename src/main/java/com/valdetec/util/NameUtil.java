/*
 * Builds display names from objects that expose first and last names, and splits a full name back
 * into its parts. isUnnamed decides when an object has no usable name. getFullName(INamed) calls
 * isUnnamed before it checks each part with hasFirstName and hasLastName, so an unnamed object
 * yields null rather than an empty string.
 */
package com.valdetec.util;

public class NameUtil {

    public static boolean isUnnamed(INamed device) {
        if (device == null) {
            return true;
        }

        if (StringUtil.isNullOrEmpty(device.getFirstName()) && StringUtil.isNullOrEmpty(device.getLastName())) {
            return true;
        }

        // The match ignores case, so "unnamed" or "UNNAMED" as a first name marks the object
        // unnamed even when a last name is set.
        if (StringUtil.equalsIgnoreCase(device.getFirstName(), "Unnamed")) {
            return true;
        }

        return false;
    }

    public static String getFullName(String firstName, String lastName) {
        if (StringUtil.isNullOrEmpty(lastName)) {
            // When both parts are empty, the first name itself is returned, so the result may be
            // null or "".
            return firstName;
        }
        if (StringUtil.isNullOrEmpty(firstName)) {
            return lastName;
        }
        return firstName + " " + lastName;
    }

    public static String getFullName(INamed named) {

        if (named == null)
            return null;

        if (isUnnamed(named)) {
            return null;
        }
        boolean hasFirstName = NameUtil.hasFirstName(named);
        boolean hasLastName = NameUtil.hasLastName(named);

        if (hasFirstName && !hasLastName) {
            return named.getFirstName();
        } else if (hasFirstName && hasLastName) {
            return StringUtil.join(named.getFirstName(), " ", named.getLastName());
        } else {
            return named.getLastName();
        }
    }

    public static boolean hasLastName(INamed named) {
        if (named == null) {
            return false;
        }

        return !StringUtil.isNullOrEmpty(named.getLastName());
    }

    public static boolean hasFirstName(INamed named) {
        if (named == null) {
            return false;
        }

        return !StringUtil.isNullOrEmpty(named.getFirstName());
    }


    public static String getFirstNameFromFullName(String fullName, String defValue) {
        if (!StringUtil.exists(fullName)) {
            return defValue;
        }

        if (fullName.equals("Unnamed")) {
            return defValue;
        }

        // Limit 2 splits at the first space only: "Mary Ann Lee" gives first name "Mary" and last
        // name "Ann Lee".
        String[] split = fullName.split(" ", 2);

        if (split.length > 0) {
            return split[0];
        }

        return defValue;
    }

    public static String getLastNameFromFullName(String fullName, String defValue) {
        if (!StringUtil.exists(fullName)) {
            return defValue;
        }

        if (fullName.equals("Unnamed")) {
            return defValue;
        }

        String[] split = fullName.split(" ", 2);

        // A single word such as "Cher" yields one element, so the last name falls back to
        // defValue.
        if (split.length > 1) {
            return split[1];
        }

        return defValue;
    }

}
