/*
 * Bundles the account's feature switches and limits into one bean, with each entry wrapped in a
 * container object: 16 BooleanContainer flags, 4 IntLimitContainer limits, and one
 * ComplianceContainer, which adds message texts to a flag. Getters return the stored container
 * itself and setters store the given one, so no field is copied, and any field left unset reads as
 * null.
 */
package com.valdetec.webclient2.dto.capabilities;

/**
 * Has no logic of its own; whatever fills it decides which entries are present, and a missing
 * entry stays null rather than defaulting to off or zero.
 */
public class Capabilities {
    /**
     * When filled by Gson with default settings, as the JSON web client's converter is, each field
     * name is taken as the JSON key, so renaming a field breaks the match.
     */
    private IntLimitContainer keywords;
    private BooleanContainer showAccountBilling;
    private BooleanContainer isgotit;
    private BooleanContainer showSupport;
    private IntLimitContainer operator;
    private BooleanContainer mms;
    private BooleanContainer switchboard;
    private BooleanContainer templates;
    private BooleanContainer showIntegrations;
    private BooleanContainer showMessageReports;
    private BooleanContainer sentby;
    private BooleanContainer agingtimer;
    /**
     * Snake-case names such as this one are kept as they stand, unlike their camel-case
     * neighbours, and their getters and setters carry the same underscores.
     */
    private BooleanContainer custom_signature;
    /**
     * The only field with the subclass type, so besides the inherited flag it also exposes the
     * three compliance message texts.
     */
    private ComplianceContainer compliance;
    /**
     * One of the four limit fields, alongside keywords, operator and group.
     */
    private IntLimitContainer d2c_landline_advanced_autoreply;
    private IntLimitContainer group;
    private BooleanContainer api;
    private BooleanContainer scheduled_text;
    private BooleanContainer mobileapp;
    private BooleanContainer keyword_auto_reply;
    private BooleanContainer webapp;

    /**
     * The accessors follow a different order from the field list, so check a field's type at its
     * declaration rather than by position.
     */
    public BooleanContainer getWebapp() {
        return webapp;
    }

    public void setWebapp(BooleanContainer webapp) {
        this.webapp = webapp;
    }

    public BooleanContainer getSwitchboard() {
        return switchboard;
    }

    public void setSwitchboard(BooleanContainer switchboard) {
        this.switchboard = switchboard;
    }

    public IntLimitContainer getKeywords() {
        return keywords;
    }

    public void setKeywords(IntLimitContainer keywords) {
        this.keywords = keywords;
    }

    public BooleanContainer getShowAccountBilling() {
        return showAccountBilling;
    }

    public void setShowAccountBilling(BooleanContainer showAccountBilling) {
        this.showAccountBilling = showAccountBilling;
    }

    public BooleanContainer getIsgotit() {
        return isgotit;
    }

    public void setIsgotit(BooleanContainer isgotit) {
        this.isgotit = isgotit;
    }

    public BooleanContainer getShowSupport() {
        return showSupport;
    }

    public void setShowSupport(BooleanContainer showSupport) {
        this.showSupport = showSupport;
    }

    public BooleanContainer getTemplates() {
        return templates;
    }

    public void setTemplates(BooleanContainer templates) {
        this.templates = templates;
    }

    public BooleanContainer getMobileapp() {
        return mobileapp;
    }

    public void setMobileapp(BooleanContainer mobileapp) {
        this.mobileapp = mobileapp;
    }

    public BooleanContainer getScheduled_text() {
        return scheduled_text;
    }

    public void setScheduled_text(BooleanContainer scheduled_text) {
        this.scheduled_text = scheduled_text;
    }

    public BooleanContainer getKeyword_auto_reply() {
        return keyword_auto_reply;
    }

    public void setKeyword_auto_reply(BooleanContainer keyword_auto_reply) {
        this.keyword_auto_reply = keyword_auto_reply;
    }

    /**
     * Returns the operator limit container, not a number; read the limit through it after a null
     * check.
     */
    public IntLimitContainer getOperator() {
        return operator;
    }

    public void setOperator(IntLimitContainer operator) {
        this.operator = operator;
    }

    public BooleanContainer getSentby() {
        return sentby;
    }

    public void setSentby(BooleanContainer sentby) {
        this.sentby = sentby;
    }

    public BooleanContainer getMms() {
        return mms;
    }

    public void setMms(BooleanContainer mms) {
        this.mms = mms;
    }

    public BooleanContainer getShowIntegrations() {
        return showIntegrations;
    }

    public void setShowIntegrations(BooleanContainer showIntegrations) {
        this.showIntegrations = showIntegrations;
    }

    public BooleanContainer getAgingtimer() {
        return agingtimer;
    }

    public void setAgingtimer(BooleanContainer agingtimer) {
        this.agingtimer = agingtimer;
    }

    public BooleanContainer getShowMessageReports() {
        return showMessageReports;
    }

    public void setShowMessageReports(BooleanContainer showMessageReports) {
        this.showMessageReports = showMessageReports;
    }

    public BooleanContainer getCustom_signature() {
        return custom_signature;
    }

    public void setCustom_signature(BooleanContainer custom_signature) {
        this.custom_signature = custom_signature;
    }

    public IntLimitContainer getGroup() {
        return group;
    }

    public void setGroup(IntLimitContainer group) {
        this.group = group;
    }

    public IntLimitContainer getD2c_landline_advanced_autoreply() {
        return d2c_landline_advanced_autoreply;
    }

    public void setD2c_landline_advanced_autoreply(IntLimitContainer d2c_landline_advanced_autoreply) {
        this.d2c_landline_advanced_autoreply = d2c_landline_advanced_autoreply;
    }

    /**
     * Declared as ComplianceContainer, so callers get the message texts without casting.
     */
    public ComplianceContainer getCompliance() {
        return compliance;
    }

    public void setCompliance(ComplianceContainer compliance) {
        this.compliance = compliance;
    }

    public BooleanContainer getApi() {
        return api;
    }

    public void setApi(BooleanContainer api) {
        this.api = api;
    }
}
