/*
 * Unchecked exception that carries only a message string.
 */
package de.calbeto.musicfolderplayer;

public class AppException extends RuntimeException {
	public AppException(String reason) {
		super(reason);
	}
}
