package valdetec.mobile.contact
