package com.valdetec.binding.fields;

/**
 * A field contains information about a dto property. so what should a field be able to do?
 * 
 */
public interface Field<T> {

	/**
	 * If you need to convert the raw input to a valid type, do that here
	 */
	public T convert(Object value) throws Exception;
	/**
	 * Implementations may throw; LongField accepts only Long here, while the other shown fields
	 * accept anything.
	 */
	public boolean validateRawInput(Object value) throws Exception;
	public boolean validateBeforeSet(T value) throws Exception;
	
	public String getName();
	
}
