/*
 * Turns raw input into a Float for a named field. Null stays null, a Float passes through, and
 * anything else is parsed from its String form, so bad text throws NumberFormatException. Both
 * validations accept every value.
 */
package com.valdetec.binding.fields;

public class FloatField extends FieldBase<Float>{

	public FloatField(String name) {
		super(name);
	}

	@Override
	public Float convert(Object value) throws Exception {
		if (value == null) {
			return null;
		}
		
		if (value instanceof Float) {
			return (Float) value;
		}
		
		return Float.valueOf(String.valueOf(value));
	}

	
	/**
	 * ALWAYS true for float. Override and care for your self!
	 */
	@Override
	public boolean validateBeforeSet(Float value) throws Exception {
		return true;
	}

	@Override
	public boolean validateRawInput(Object rawValue) throws Exception {
		return true;
	}
	
}
