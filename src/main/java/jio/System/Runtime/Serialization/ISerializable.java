/*
 * Interface whose one method takes a SerializationInfo wrapper and a StreamingContext wrapper.
 */
package jio.System.Runtime.Serialization;

public interface ISerializable {

	void GetObjectData(SerializationInfo info, StreamingContext context);
}
