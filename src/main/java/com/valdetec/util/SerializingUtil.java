/*
 * Converts Serializable objects to byte arrays with Java object serialization and back, closing
 * both the object stream and the byte stream after each call.
 */
package com.valdetec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializingUtil {

	/** Do not instantiate SerializingUtil. **/
	private SerializingUtil() {

	}
	
	public static byte[] serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		try {
			o.writeObject(obj);
			// ObjectOutputStream buffers its data, so without this flush the returned array could
			// miss the end of the object.
			o.flush();
			return b.toByteArray();
		} finally {
			o.close();
			b.close();
		}
	}

    @SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream b = new ByteArrayInputStream(bytes);
		ObjectInputStream o = new ObjectInputStream(b);
		try {
			// The cast is unchecked; a wrong T fails with ClassCastException only where the caller
			// uses the result.
			return (T) o.readObject();
		} finally {
			o.close();
			b.close();
		}
	}
	
}
