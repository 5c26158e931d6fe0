package com.valdetec.binding.fields;

/**
 * Holds the field name; subclasses convert and validate.
 */
public abstract class FieldBase<T> implements Field<T> {

	private final String name;

	public FieldBase(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

}
