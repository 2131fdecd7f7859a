/*
 * Normalizes a slash-separated path string by dropping one trailing slash, except for the root
 * "/". It then gets parent paths and the last name by splitting at the final slash. Equality and
 * hashing compare only that normalized string.
 */
package org.gallelia.miladex.filesystem;

/**
 * A simple class representing a filesystem path.
 */
public class Path {

	public final static Path ROOT = new Path("/");
	
	private final String m_path;
	
	public Path(String path) {
		if (path.length() > 1 && path.endsWith("/"))
			m_path = path.substring(0, path.length() - 1);
		else
			m_path = path;
	}

	/**
	 * For "/a/b" the cut keeps "/a/", which the constructor trims to "/a"; for "/a" it keeps "/",
	 * which equals ROOT.
	 */
	public Path getParent() {
		
		if (this.equals(ROOT))
			return null;
		
		// The constructor removes a trailing "/", so the last "/" separates
		// the parent from the file name.
		return new Path(m_path.substring(0, m_path.lastIndexOf('/') + 1));
	}
	
	public Path getParentOrRoot() {
		return (this.getParent() == null) ? ROOT : this.getParent();
	}
	
	public String asString() {
		return m_path;
	}
	
	public String getFileName() {
		
		// For "/a/b" this yields "b"; "/" and the empty path both yield an empty name, reported as
		// "/".
		final String name = m_path.substring(m_path.lastIndexOf('/') + 1, m_path.length());
		
		if (name.length() > 0)
			return name;
		else
			return "/";
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Path other = (Path) obj;
		if ((this.m_path == null) ? (other.m_path != null) : !this.m_path.equals(other.m_path)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		int hash = 5;
		hash = 71 * hash + (this.m_path != null ? this.m_path.hashCode() : 0);
		return hash;
	}
}
