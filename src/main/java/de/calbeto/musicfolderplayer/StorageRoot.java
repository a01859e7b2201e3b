/*
 * Immutable pairing of a storage root directory with its StorageType and a display name; the
 * fields are set once in the constructor and only read afterwards.
 */
package de.calbeto.musicfolderplayer;

import java.io.File;

public class StorageRoot {
	
	private File file;
	private StorageType type;
	private String name;
	
	public static enum StorageType {INTENAL_STORAGE, SD_CARD, USB_STORAGE, EXTENAL_STORAGE, ROOT_STORAGE};

	public StorageRoot(File file, StorageType type, String name) {
		super();
		this.file = file;
		this.type = type;
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public File getFile() {
		return this.file;
	}
	
	public StorageType getType() {
		return this.type;
	}
}
