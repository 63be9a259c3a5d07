/*
 * Failure kinds passed to listeners' onError; Api's own parsers report only DataError.
 */
package net.zalnoro.contacts.api;

public enum ErrorCode {
	NetworkError,
	ServerError,
	DataError
}
