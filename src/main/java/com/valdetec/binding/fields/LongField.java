/*
 * Turns raw input into a Long for a named field, parsing the String form of anything that is not
 * already a Long. validateRawInput accepts only Long instances, while validateBeforeSet accepts
 * every value.
 */
package com.valdetec.binding.fields;

public class LongField extends FieldBase<Long>{

	public LongField(String name) {
		super(name);
	}
	
	@Override
	public boolean validateRawInput(Object rawValue) throws Exception {
		return (rawValue instanceof Long);
	}

	@Override
	public Long convert(Object value) throws Exception {
		if (value == null) {
			return null;
		}
		
		if (value instanceof Long) {
			return (Long) value;
		}
		
		return Long.valueOf(String.valueOf(value));
	}

	
	/**
	 * ALWAYS true for Long. Override and care for your self!
	 */
	@Override
	public boolean validateBeforeSet(Long value) throws Exception {
		return true;
	}

}
