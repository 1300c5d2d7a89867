/*
 * Collects the result of a validation pass: the jars found invalid and an optional security error
 * message, both printed by toString.
 */
package com.mimerel.desk.downloader;

import java.util.HashSet;
import java.util.Set;

public class Validation {
	public final Set<VersionedJar> invalidJars = new HashSet<>();
	private String securityError;

	public String getSecurityError() {
		return securityError;
	}

	public void setSecurityError(String securityError) {
		this.securityError = securityError;
	}

	@Override
	public String toString() {
		return "Validation (error=" + securityError + "):" + invalidJars;
	}
}
