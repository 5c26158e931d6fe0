package com.valdetec.binding.fields;

public class StringField extends FieldBase<String> {

	public StringField(String name) {
		super(name);
	}

	@Override
	public String convert(Object value) throws Exception {
		if (value == null) {
			return null;
		}
		
		// Any non-null object becomes its toString form; null stays null instead of becoming the
		// text "null".
		return String.valueOf(value);
	}

	
	/**
	 * the var is always valid. Override and care for your self!
	 */
	@Override
	public boolean validateBeforeSet(String value) throws Exception {
		return true;
	}

	@Override
	public boolean validateRawInput(Object rawValue) throws Exception {
		return true;
	}
	
}
