/*
 * Base for entries identified by a File. Equality and hash code depend only on that file and the
 * exact runtime class, so the file must be non-null.
 */
package de.calbeto.musicfolderplayer;

import java.io.File;

public abstract class TreeEntity {

	private final File file;

	public TreeEntity(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TreeEntity that = (TreeEntity) o;
		return file.equals(that.file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return "TreeEntity{file=" + file + "}";
	}

}
