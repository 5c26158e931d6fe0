/*
 * Defines the string paths used as event names across the app, grouped by feature. Most operations
 * come as a request path plus a matching path under "/done/" for success and, for some, a path
 * under "/fail/" for failure. Each path is its own literal, so senders and listeners must use the
 * same constant rather than build the prefixed form. The private constructor leaves the class as a
 * holder of constants only.
 */
package com.valdetec.texter;

public class Event {
	
	/**
	 * Has no done or fail companion in this class.
	 */
	public static final String SESSION_UPDATE = "/session/update";
	
	/**
	 * All-lines and single-line counts use separate paths, each with its own done path below.
	 */
	public static final String SWITCHBOARD_ALL_LINES_UNREAD_COUNT = "/switchboard/accounts/allLinesUnreadCount";
	public static final String SWITCHBOARD_LINE_UNREAD_COUNT = "/switchboard/accounts/lineUnreadCount";

	public static final String DONE_SWITCHBOARD_LINE_UNREAD_COUNT = "/done/switchboard/accounts/lineUnreadCount";
    public static final String DONE_SWITCHBOARD_ALL_LINES_UNREAD_COUNT = "/done/switchboard/accounts/allLinesUnreadCount";

	public static final String SIGNAL_CONTACT_RECEIVE = "/signal/contact/receive";
	public static final String SIGNAL_CONVERSATION_RECEIVE = "/signal/conversation/receive";
	public static final String CONTACTS_SAVE = "/contacts/save";
    /**
     * Uses "contact" where the request path uses "contacts", so it is not simply "/done" plus
     * CONTACTS_SAVE.
     */
    public static final String DONE_CONTACT_SAVE = "/done/contact/save";
    public static final String DONE_CONTACT_SAVE_NAME = "/done/contact/save/name";
    public static final String DONE_CONTACT_BLOCK = "/done/contact/block";
	public static final String DONE_CONTACT_UNBLOCK = "/done/contact/unblock";
	
	/**
	 * Plain, quiet and force page loads each have their own path. Their results come back under
	 * "/data/", and only the plain and force loads have a "/fail/" path.
	 */
	public static final String CONVERSATION_PAGE_FORCE_LOAD = "/conversation/page/force/load";
	public static final String CONVERSATION_PAGE_LOAD = "/conversation/page/load";
	public static final String CONVERSATION_PAGE_QUIET_LOAD = "/conversation/page/quiet/load";
	public static final String DATA_CONVERSATION_PAGE_LOAD = "/data/conversation/page/load";
	public static final String DATA_CONVERSATION_PAGE_QUIET_LOAD = "/data/conversation/page/quiet/load";
	public static final String DATA_CONVERSATION_PAGE_FORCE_LOAD = "/data/conversation/page/force/load";
	public static final String FAIL_CONVERSATION_PAGE_LOAD = "/fail/conversation/page/load";
	public static final String FAIL_CONVERSATION_PAGE_FORCE_LOAD = "/fail/conversation/page/force/load";

	/**
	 * Has no done or fail path in this class.
	 */
	public static final String APP_WORKUNIT_ENQUEUE = "/app/workunit/enqueue";

    /**
     * Forms a full request, done and fail triple.
     */
    public static final String LINE_SWITCHER_GETLINES = "/line/switcher/getlines";
	public static final String DONE_LINE_SWITCHER_GETLINES = "/done/line/switcher/getlines";
	public static final String FAIL_LINE_SWITCHER_GETLINES = "/fail/line/switcher/getlines";
	
	public static final String SKIP_TO_LINE_SWITCHER  = "/skip/to/line/switcher";

	public static final String SCHEDULED_MESSAGE_DELETE = "/messaging/schedule";
	public static final String DONE_SCHEDULED_MESSAGE_DELETE = "/done/messaging/schedule";

    public static final String SCHEDULED_MESSAGES_LOAD = "/messaging/scheduledMessages/load";
    public static final String DONE_SCHEDULED_MESSAGES_LOAD = "/done/messaging/scheduledMessages/load";

	/**
	 * Private so the class cannot be instantiated; the constants declared after it still belong to
	 * the class.
	 */
	private Event() {};
	
	public static final String DONE_ACCOUNT_LOGIN = "/done/account/login";

	public static final String FAIL_ACCOUNT_LINE_SETUP = "/fail/account/line/setup";

	public static final String DONE_ACCOUNT_LINE_SETUP = "/done/account/line/setup";

	public static final String ACCOUNT_LINE_SETUP = "/account/line/setup";

	/**
	 * "/account/message/..." and "/account/messaging/..." are distinct paths, so send and resend
	 * each exist in two forms that do not match each other.
	 */
	public static final String ACCOUNT_MESSAGE_SEND = "/account/message/send";

	public static final String DONE_ACCOUNT_MESSAGE_SEND = "/done/account/message/send";

	public static final String FAIL_ACCOUNT_MESSAGE_SEND = "/fail/account/message/send";

	public static final String ACCOUNT_MESSAGING_RESEND = "/account/messaging/resend";

	public static final String DONE_ACCOUNT_MESSAGING_RESEND = "/done/account/messaging/resend";

	public static final String FAIL_ACCOUNT_MESSAGING_RESEND = "/fail/account/messaging/resend";

	public static final String ACCOUNT_MESSAGING_SEND = "/account/messaging/send";

	public static final String DONE_ACCOUNT_MESSAGING_SEND = "/done/account/messaging/send";

	public static final String FAIL_ACCOUNT_MESSAGING_SEND = "/fail/account/messaging/send";

	/**
	 * The messaging send has two further done paths, message prepared and message sent, besides
	 * DONE_ACCOUNT_MESSAGING_SEND.
	 */
	public static final String DONE_ACCOUNT_MESSAGING_MESSAGE_PREPARED = "/done/account/messaging/message-prepared";

	public static final String DONE_ACCOUNT_MESSAGING_MESSAGE_SENT = "/done/account/messaging/message-sent";

	/**
	 * Neither of these resend paths has a done or fail path in this class.
	 */
	public static final String ACCOUNT_MESSAGING_GROUP_RESEND = "/account/messaging/group/resend";

	public static final String ACCOUNT_MESSAGE_RESEND = "/account/message/resend";


	public static final String ACCOUNT_CONTACTS_LOAD_CLOUD_FORCE = "/account/contacts/load/cloud/force";

	public static final String DONE_ACCOUNT_CONTACTS_LOAD_CLOUD_FORCE = "/done/account/contacts/load/cloud/force";

	public static final String ACCOUNT_MESSAGE_UNREAD = "/account/message/unread";

	public static final String DONE_ACCOUNT_MESSAGE_UNREAD = "/done/account/message/unread";

	public static final String ACCOUNT_MESSAGE_DELETE = "/account/message/delete";

	public static final String DONE_ACCOUNT_MESSAGE_DELETE = "/done/account/message/delete";

	public static final String ACCOUNT_MESSAGE_READ = "/account/message/read";

	public static final String DONE_ACCOUNT_MESSAGE_READ = "/done/account/message/read";

	public static final String DONE_ACCOUNT_CONVERSATION_READ = "/done/account/conversation/read";

	public static final String ACCOUNT_CONVERSATION_READ = "/account/conversation/read";

	public static final String ACCOUNT_LOADING_STOP = "/account/loading/stop";

	/**
	 * Embeds a full intent action name after "/intent/received/".
	 */
	public static final String INTENT_ACTION_INLINE_REPLY = "/intent/received/com.valdetec.texter.intent.action.INLINE_REPLY";
	public static final String DONE_GROUP_SAVE_NAME = "/done/group/save/name";

	public static final String UNREAD_COUNT_NEW = "/unread/count/new";

	public static final String DONE_CONVERSATION_CREATED = "/done/conversation/created";

	public static final String UPDATE_MESSAGES_STATUS = "/update/messages/status";

	public static final String ACCOUNT_MESSAGE_UNREADCOUNT = "/account/message/unreadcount";

	public static final String ACCOUNT_GROUP_SEND = "/account/group/send";

	/**
	 * Uses the "/adapter/" prefix and has no done path here.
	 */
	public static final String ADAPTER_SCHEDULED_MESSAGE_DELETE = "/adapter/scheduledMessage/delete";
}
