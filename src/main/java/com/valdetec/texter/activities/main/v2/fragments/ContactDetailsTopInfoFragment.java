/*
 * Declares an empty fragment subclass that adds nothing to AbstractTexterFragment.
 */
package com.valdetec.texter.activities.main.v2.fragments;

public class ContactDetailsTopInfoFragment extends AbstractTexterFragment {
}
