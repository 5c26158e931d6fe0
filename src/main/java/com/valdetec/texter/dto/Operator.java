/*
 * Holds one operator row: the local autoincrement key, the operator's own id, its account, names,
 * contact details, two dates and three status flags. One constructor copies every field from the
 * web client's Operator and another also sets the account. equals compares every stored value
 * except _id and treats a null date as 0, while hashCode uses only the operator and account ids.
 * Fields with a DatabaseColumn annotation are mapped to columns through DatabaseUtil.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Local copy of an account's operator, stored in the "operator" table; id holds the operator id.
 * DbSchema adds UNIQUE (id, account_id) and the trigger that fills a null account_id.
 */
@DatabaseUtil.DatabaseTable(name = "operator")
public class Operator implements IAccountAwareDto, Serializable {

    /**
     * Changing this number makes instances serialized under the old number fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = -3519860532118247091L;

    /**
     * Built once from the class when Operator is first loaded; it is public and not final, so a
     * reassignment is seen by every user of Operator.db.
     */
    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(Operator.class);

    /**
     * Local row key, 0 on a new object; equals and hashCode both leave it out, so the same
     * operator read from two rows can compare equal.
     */
    @DatabaseUtil.DatabaseColumn(column = "_id", type = "INTEGER PRIMARY KEY AUTOINCREMENT")
    public int _id;

    /**
     * Mapped to the column "id", which is separate from the local "_id" key above.
     */
    @DatabaseUtil.DatabaseColumn(column = "id", type = "LONG NOT NULL")
    private long operatorId;

    /**
     * Stays 0 unless a constructor or setAccountId sets it.
     */
    @DatabaseUtil.DatabaseColumn(column = "account_id", type = "LONG")
    private long accountId;

    @DatabaseUtil.DatabaseColumn(column = "u_name", type = "VARCHAR(500)")
    private String username;

    @DatabaseUtil.DatabaseColumn(column = "f_name", type = "VARCHAR(500)")
    private String firstName;

    @DatabaseUtil.DatabaseColumn(column = "l_name", type = "VARCHAR(500)")
    private String lastName;

    @DatabaseUtil.DatabaseColumn(column = "d_name", type = "VARCHAR(500)")
    private String displayName;

    @DatabaseUtil.DatabaseColumn(column = "initials", type = "VARCHAR(10)")
    private String initials;

    @DatabaseUtil.DatabaseColumn(column = "email", type = "VARCHAR(500)")
    private String email;

    @DatabaseUtil.DatabaseColumn(column = "phone_number", type = "VARCHAR(500)")
    private String phoneNumber;

    @DatabaseUtil.DatabaseColumn(column = "has_image", type = "INT")
    private boolean hasImage;

    /**
     * Dates are stored as epoch milliseconds.
     */
    @DatabaseUtil.DatabaseColumn(column = "last_message_sent_date", type = "LONG")
    private Date lastMessageSent;

    /**
     * Stored in the same way as lastMessageSent.
     */
    @DatabaseUtil.DatabaseColumn(column = "last_punched_in_date", type = "LONG")
    private Date lastPunchedIn;

    @DatabaseUtil.DatabaseColumn(column = "owner", type = "INT")
    private boolean owner;

    @DatabaseUtil.DatabaseColumn(column = "active", type = "INT")
    private boolean active;

    @DatabaseUtil.DatabaseColumn(column = "deleted", type = "INT")
    private boolean deleted;

    public Operator() {
    }

    /**
     * Copies the cloud operator; accountId stays 0, so the trigger or a later setAccountId fills
     * it.
     */
    public Operator(com.valdetec.webclient2.dto.Operator operator) {
        // Only the copied fields are set here; _id keeps 0.
        this.operatorId = operator.getOperatorId();
        this.username = operator.getUsername();
        this.firstName = operator.getFirstName();
        this.lastName = operator.getLastName();
        this.displayName = operator.getDisplayName();
        this.initials = operator.getInitials();
        this.email = operator.getEmail();
        this.phoneNumber = operator.getPhoneNumber();
        this.hasImage = operator.isHasImage();
        this.lastMessageSent = operator.getLastMessageSent();
        this.lastPunchedIn = operator.getLastPunchedIn();
        this.owner = operator.isOwner();
        this.active = operator.isActive();
        this.deleted = operator.isDeleted();
    }

    /**
     * Runs the copying constructor first and then overwrites the 0 accountId it leaves.
     */
    public Operator(com.valdetec.webclient2.dto.Operator operator, long accountId) {
        this(operator);
        this.accountId = accountId;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    @Override
    public long getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public Date getLastMessageSent() {
        return lastMessageSent;
    }

    public void setLastMessageSent(Date lastMessageSent) {
        this.lastMessageSent = lastMessageSent;
    }

    public Date getLastPunchedIn() {
        return lastPunchedIn;
    }

    public void setLastPunchedIn(Date lastPunchedIn) {
        this.lastPunchedIn = lastPunchedIn;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Equal when every stored value matches (the local _id aside), so the loaders' removeAll drops
     * only operators whose stored row is already up to date.
     */
    @Override
    public boolean equals(Object o) {
        // Identity short-cut first, then instanceof, which also returns false for a null argument.
        if (this == o) return true;
        if (!(o instanceof Operator)) return false;
        Operator other = (Operator) o;
        // The primitive fields are compared first, and Objects.equals lets a null string equal
        // only another null. For example, two operators that match in everything except that one
        // has a null lastMessageSent and the other has new Date(0) compare equal, since time turns
        // both into 0.
        return operatorId == other.operatorId && accountId == other.accountId && hasImage == other.hasImage
                && owner == other.owner && active == other.active && deleted == other.deleted
                && Objects.equals(username, other.username) && Objects.equals(firstName, other.firstName)
                && Objects.equals(lastName, other.lastName) && Objects.equals(displayName, other.displayName)
                && Objects.equals(initials, other.initials) && Objects.equals(email, other.email)
                && Objects.equals(phoneNumber, other.phoneNumber)
                && time(lastMessageSent) == time(other.lastMessageSent)
                && time(lastPunchedIn) == time(other.lastPunchedIn);
    }

    /** A stored row reads an unset date back as 0 (DataRowMapper.dateOrDefault). */
    private static long time(Date date) {
        // Example: null and new Date(0) both give 0, and new Date(1500) gives 1500.
        return date == null ? 0L : date.getTime();
    }

    @Override
    public int hashCode() {
        // Uses only the two ids, which equals also compares, so equal operators always share a
        // hash. Changing either id while the object sits in a HashSet or HashMap changes its hash
        // and leaves it in the wrong bucket.
        return Objects.hash(operatorId, accountId);
    }
}
