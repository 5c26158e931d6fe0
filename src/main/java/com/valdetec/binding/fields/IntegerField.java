/*
 * Turns raw input into an Integer for a named field. Null stays null, an Integer passes through,
 * and anything else is parsed from its String form, so "12.5" throws NumberFormatException. Both
 * validations accept every value.
 */
package com.valdetec.binding.fields;

public class IntegerField extends FieldBase<Integer> {

	public IntegerField(String name) {
		super(name);
	}

	@Override
	public Integer convert(Object value) throws Exception {
		if (value == null) {
			return null;
		}
		
		if (value instanceof Integer) {
			return (Integer) value;
		}
		
		return Integer.valueOf(String.valueOf(value));
	}

	
	/**
	 * ALWAYS true for int. Override and care for your self!
	 */
	@Override
	public boolean validateBeforeSet(Integer value) throws Exception {
		return true;
	}

	@Override
	public boolean validateRawInput(Object rawValue) throws Exception {
		return true;
	}
	
}
