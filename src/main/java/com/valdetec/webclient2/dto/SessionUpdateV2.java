package com.valdetec.webclient2.dto;

/**
 * Reply to session/update: the changes the server holds for this device since the last call.
 * The client uses only the first session.
 */
public class SessionUpdateV2 {
    private Session[] sessions;

    public Session[] getSessions() {
        return sessions;
    }

    public static class Session {
        private Message[] message;
        private Conversation[] conversation;
        private Contact[] contact;
        private Operator[] operator;
        private State[] state;

        public Message[] getMessage() {
            return message;
        }

        public Conversation[] getConversation() {
            return conversation;
        }

        public Contact[] getContact() {
            return contact;
        }

        public Operator[] getOperator() {
            return operator;
        }

        public State[] getState() {
            return state;
        }
    }
}
