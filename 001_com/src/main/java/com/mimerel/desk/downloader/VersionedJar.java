package com.mimerel.desk.downloader;

/**
 * Jar identified by server folder, base name and optional version. Unversioned local names carry
 * the host so copies from different hosts stay apart.
 */
class VersionedJar {
	final String urlFolder;
	final String baseName; // file name without folder and .jar extension
	final String version;
	boolean validityChecked = false; // indicates that the security validation was successful
	boolean main = false; // is a main jar
	String securityError; // set if a security error occurred during validation of the jar
	byte [] md5Sum = null;
	String hostname;


	public VersionedJar(String hostname, String urlPath, String version) {
		int lastSlash = urlPath.lastIndexOf('/');
		// The first ".jar" must follow the last slash, otherwise substring throws. Example:
		// "lib/x/foo.jar" gives folder "lib/x", base "foo".
		int jarExt = urlPath.indexOf(".jar");
		if (jarExt == -1) {
			throw new IllegalArgumentException(urlPath + "is not a jar");
		}
		if (lastSlash != -1) {
			this.urlFolder = urlPath.substring(0, lastSlash);
			this.baseName = urlPath.substring(lastSlash + 1, jarExt);
		} else {
			this.urlFolder = "";
			this.baseName = urlPath.substring(0, jarExt);
		}
		this.version = version;
		// Example: "a.b.c" becomes "a_b_c".
		this.hostname = hostname.replace('.', '_');
	}
	
	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}


	public String getFolder() {
		return urlFolder;
	}
	// name of the local file saved on the disk
	public String jarName() {
		// Example: base "foo", host "a_b" gives "foo_a_b.jar". Version "2" gives "foo__V2.jar",
		// the same as the remote name.
		if( version == null ) {
			return baseName + '_' + hostname + ".jar";
		} else {
			return baseName + "__V" + version + ".jar";
		}
	}

	// name of the file on the remote server
	public String urlJarName() {
		if( version == null ) {
			return baseName + ".jar";
		} else {
			return baseName + "__V" + version + ".jar";
		}
	}

	public boolean isVersioned() {
		return version != null;
	}
	
	public String jarPath() {
		return urlFolder + "/" + urlJarName();
	}

	public boolean isValidityChecked() {
		return validityChecked;
	}

	public void setValidityChecked(boolean validityChecked) {
		this.validityChecked = validityChecked;
	}

	@Override
	public String toString() {
		return jarName();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality goes by local file name, so a set keeps one jar per local file.
		return obj instanceof VersionedJar && ((VersionedJar)obj).jarName().equals(jarName());
	}

	@Override
	public int hashCode() {
		return baseName.hashCode();
	}

	public void setSecurityError(String message) {
		// Codes built by ValidationHelper start with "mimerel". Any other message is replaced with
		// a generic code.
		if( message.startsWith("mimerel") ) {
			securityError = message;
		} else { // unexpected security error
			securityError = "mimerel.jar.security.error";
		}
	}

	public byte[] getMd5Sum() {
		return md5Sum;
	}

	public void setMd5Sum(byte[] md5Sum) {
		this.md5Sum = md5Sum;
	}
}
