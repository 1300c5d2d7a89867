/*
 * Decides whether a downloaded jar may be used. Every non-META-INF entry must be signed by a chain
 * whose subject contains "MimeRel SA" and leads to a root in the JVM's default trust store, or by
 * a subject the user has accepted. A jar that passes gets a sibling ".MD5" file holding its hex
 * digest, and a later call that finds a matching digest skips the signature work. An unexpected
 * signer opens a Swing confirmation dialog; accepted subjects are saved to the
 * "certificateExceptions" property, and rejected ones are remembered until resetTempReject is
 * called.
 */
package com.mimerel.desk.downloader;

import com.mimerel.hub.Helper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(ValidationHelper.class);
	/**
	 * Queried at each security failure, so the setting can change while the helper lives.
	 */
	private final Supplier<Boolean> securityDisabled;
	/**
	 * Subject names accepted without the trust-store check, loaded from configuration and extended
	 * through the dialog.
	 */
	private final Set<String> certificateExceptions = new HashSet<>();
	/**
	 * Subjects refused in the dialog; checked before the exceptions so a refused subject is not
	 * asked about again until resetTempReject.
	 */
	private final Set<String> certificateTempReject = new HashSet<>();

	public ValidationHelper(Supplier<Boolean> securityDisabled) {
		this.securityDisabled = securityDisabled;
		String certificateExceptionsProp = Helper.getConfigurationProperties().getProperty("certificateExceptions");
		if (certificateExceptionsProp != null) {
			// Splitting on ", " matches the String.join separator used when the set is saved, so
			// saved names load back unchanged.
			certificateExceptions.addAll(Arrays.asList(certificateExceptionsProp.split(", ")));
		}
	}

	/**
	 * Returns true without touching the file once the jar passed security in this run; otherwise
	 * checks in order existence, non-empty size, the stored digest, then the full signature check.
	 * Any I/O, digest or runtime failure yields false.
	 */
	public boolean isValid(VersionedJar jar, Path jarFilePath) {
		if(jar.validityChecked) {
			return true;
		}
		try {
			if (!Files.exists(jarFilePath)) {
				LOGGER.info("No such file: {}", jarFilePath);
				return false;
			}
			if (Files.size(jarFilePath) == 0) {
				LOGGER.warn("Empty file: {}", jarFilePath);
				return false;
			}
			String md5 = computeMd5(jarFilePath);
			// A matching .MD5 file means the jar was accepted before, so the signature check is
			// skipped.
			if (checkMD5Sum(jarFilePath, md5)) {
				return true;
			}
			try {
				validateSecurityWithException(jarFilePath);
				jar.setValidityChecked(true);
			} catch (SecurityException e) {
				LOGGER.warn("Security issue on {}: {}", jarFilePath, e.getMessage());
				jar.setSecurityError(e.getMessage());
				// While security is bypassed the jar is kept, with its MD5 sum so that it can be committed.
				if (!securityDisabled.get()) {
					return false;
				}
			}
			// Reached on success or on a bypassed failure; writing the digest sends the next call
			// down the fast path.
			writeMD5Sum(jarFilePath);
		} catch (RuntimeException | IOException | NoSuchAlgorithmException e) {
			LOGGER.warn("Validation error on {}: {}", jarFilePath, e);
			return false;
		}
		return true;
	}

	private void validateSecurityWithException(Path jarFilePath) throws IOException, SecurityException {
		LOGGER.info("Validating {}", jarFilePath);
		// JarFile opened this way verifies signatures, which is what makes entry certificates
		// available later.
		try (JarFile jarFile = new JarFile(jarFilePath.toFile())) {
			final Manifest man = jarFile.getManifest();
			if (man == null) {
				throw securityException("the provider is not signed: " + jarFilePath, "mimerel.jar.not.signed");
			}
			List<JarEntry> jarEntries = validateJarSecurity(jarFile);
			validateSigning(jarFilePath, jarEntries);
		}
	}

	private void validateSigning(Path jarFilePath, List<JarEntry> jarEntries) {
		// Each entry must pass on its own; the first failing entry throws and stops the loop.
		for (JarEntry je : jarEntries) {
			final Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!je.getName().startsWith("META-INF")) {
					// Only entries under META-INF may be unsigned
					throw securityException("The provider has unsigned class files:" + jarFilePath, "mimerel.jar.not.signed");
				}
			} else {
				boolean signedAsExpected = false;
				String foundCertificate = null;
				Optional<X509Certificate[]> certChain;
				StringBuilder chain = new StringBuilder();
				// Walks the certificate array chain by chain, each starting where the previous one
				// ended, until getAChain finds nothing left.
				for (int startIndex = 0; (certChain = getAChain(certs, startIndex)).isPresent(); startIndex += certChain.get().length) {
					X500Principal subjectX500Principal = certChain.get()[0].getSubjectX500Principal();
					chain.append(subjectX500Principal.getName()).append(", ");
					// A "MimeRel SA" subject alone is not enough, because its chain must also
					// validate against the trust store; a subject in the exceptions is accepted
					// without that check. Only each chain's first certificate, the signer, is
					// examined.
					if ((subjectX500Principal.getName().contains("MimeRel SA") && isTrustedChain(certChain.get()))
							|| certificateExceptions.contains(subjectX500Principal.getName())) {
						signedAsExpected = true;
						break;
					} else if( subjectX500Principal.getName() != null ) {
						// Keeps the last unmatched signer, which is the only subject offered to
						// the user.
						foundCertificate = subjectX500Principal.getName();
					}
				}
				if (!signedAsExpected) {
					boolean allowCertificate = foundCertificate != null && askCertificateOverride(foundCertificate);
					if( !allowCertificate) {
						throw securityException("The provider is not signed by a trusted signer:" + jarFilePath + ": " + chain.toString(), "mimerel.bad.signer");
					}
				}
			}
		}
	}

	/**
	 * Synchronized because worker threads may validate jars at once and share both sets; this also
	 * keeps one dialog open at a time. Rechecking the sets here lets an answer given on another
	 * thread apply without asking again.
	 */
	private synchronized boolean askCertificateOverride(String foundCertificate) {
		if( certificateTempReject.contains(foundCertificate)) {
			return false;
		} else if( certificateExceptions.contains(foundCertificate)) {
			return true;
		} else {
			boolean allowCertificate = false;
			// The regex removes attribute keys, so "CN=Foo,O=Bar" is shown as " Foo, Bar".
			int response = JOptionPane.showConfirmDialog(null,
					"Unexpected certificate. Continue ?\nCertificat inattendu. Continuer ?\n\n   " + foundCertificate.replaceAll("[A-Z]*=", " ") + '\n', 
					foundCertificate, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if( response == JOptionPane.OK_OPTION ) {
				certificateExceptions.add(foundCertificate);
				// The whole set is saved each time, so the property holds every accepted subject,
				// including those loaded at start.
				Helper.saveProp("certificateExceptions", String.join(", ", certificateExceptions));
				allowCertificate = true;
			} else {
				certificateTempReject.add(foundCertificate);
			}
			return allowCertificate;
		}
	}

	/**
	 * Returns the non-directory entries after reading each one fully. Reading triggers the
	 * library's signature checks, and a tampered entry makes the read throw a SecurityException.
	 */
	private List<JarEntry> validateJarSecurity(JarFile jarFile) throws IOException {
		final Enumeration<JarEntry> entries = jarFile.entries();
		List<JarEntry> jarEntries = new ArrayList<>();

		while (entries.hasMoreElements()) {
			final JarEntry je = entries.nextElement();
			if (je.isDirectory()) {
				continue;
			}
			jarEntries.add(je);
			// Every file must be read completely in order to be verified by Java libraries
			try(InputStream is = jarFile.getInputStream(je)){
				final byte[] buffer = new byte[1024 * 1024];
				while (is.read(buffer, 0, buffer.length) != -1);
			}
		}
		return jarEntries;
	}

	/**
	 * Example: /a/b/x.jar maps to /a/b/x.jar.MD5; a bare x.jar has no parent and is refused.
	 */
	Path md5Path(Path jarFilePath) {
		if (jarFilePath == null) {
			throw new IllegalArgumentException("Null path not allowed");
		}
		Path parent = jarFilePath.getParent();
		Path filename = jarFilePath.getFileName();
		if (parent == null || filename == null) {
			throw new IllegalArgumentException("Root path not allowed");
		}
		return parent.resolve(filename.toString() + ".MD5");
	}

	private boolean checkMD5Sum(Path jarFilePath, String md5) {
		Path md5File = md5Path(jarFilePath);
		if (!Files.exists(md5File)) {
			return false;
		}
		try {
			// The bytes must equal the hex digest exactly, so any extra whitespace or newline
			// counts as a mismatch and forces a full check.
			return new String(Files.readAllBytes(md5File)).equals(md5);
		} catch (IOException e) {
			LOGGER.info("Unable to read MD5", e);
			return false;
		}
	}

	private void writeMD5Sum(Path jarFilePath) throws NoSuchAlgorithmException, IOException {
		Path md5File = md5Path(jarFilePath);
		Files.write(md5File, computeMd5(jarFilePath).getBytes());
	}

	private static String computeMd5(Path jarFilePath) throws NoSuchAlgorithmException, IOException {
		try (InputStream jarStream = new BufferedInputStream(new FileInputStream(jarFilePath.toFile()))) {
			return processStreamWithMD5(jarStream, null, null).md5;
		}
	}
	
	public static class MD5FromStream {
		final int streamLength;
		final String md5;

		public MD5FromStream(int streamLength, String md5) {
			this.streamLength = streamLength;
			this.md5 = md5;
		}
	}

	/**
	 * Reads the stream to its end in 1 MB blocks, optionally copying each block to out and
	 * reporting each block length to readConsumer. Returns the byte count with the digest
	 * converted by Crypto.toHex. Neither stream is closed here.
	 */
	public static MD5FromStream processStreamWithMD5(InputStream inputStream, OutputStream out, IntConsumer readConsumer) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[1024 * 1024];
		int read;
		int totalRead = 0;
		while ((read = inputStream.read(buffer, 0, buffer.length)) >= 0) {
			if (out != null) {
				out.write(buffer, 0, read);
			}
			md.update(buffer, 0, read);
			totalRead += read;
			if (readConsumer != null) {
				readConsumer.accept(read);
			}
		}
		return new MD5FromStream(totalRead, Crypto.toHex(md.digest()));
	}

	/**
	 * Logs the detailed message but puts only the short code in the exception, which is what
	 * callers record on the jar.
	 */
	private SecurityException securityException(String message, String code) {
		LOGGER.warn(message);
		return new SecurityException(code);
	}

	/**
	 * True when the chain leads to a root that this JVM trusts.
	 */
	private static boolean isTrustedChain(X509Certificate[] chain) {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the JVM's default trusted certificates, whose
			// issuers become the anchors.
			trustManagerFactory.init((KeyStore) null);
			Set<TrustAnchor> anchors = new HashSet<>();
			for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					for (X509Certificate root : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
						anchors.add(new TrustAnchor(root, null));
					}
				}
			}
			PKIXParameters parameters = new PKIXParameters(anchors);
			// Revocation is not checked, so validation needs no CRL or OCSP access; the path must
			// still chain to an anchor with valid signatures and dates.
			parameters.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
			return true;
		} catch (GeneralSecurityException e) {
			// Any validation failure, including an empty anchor set, is reported as untrusted
			// instead of being thrown.
			LOGGER.warn("Untrusted chain for {}: {}", chain[0].getSubjectX500Principal(), e.getMessage());
			return false;
		}
	}

	/**
	 * Example: for certs [A issued by B, B issued by C, D] and start 0, B's subject matches A's
	 * issuer but D's does not match B's issuer. The result is [A, B], and the next call starts at
	 * 2 and returns [D]. Returns empty once startIndex is past the end.
	 */
	private static Optional<X509Certificate[]> getAChain(Certificate[] certs, int startIndex) {
		if( startIndex > certs.length-1) {
			return Optional.empty();
		}
		int i = startIndex;
		for( ; i<certs.length-1; i++) {
			if(!((X509Certificate)certs[i+1]).getSubjectDN().equals(((X509Certificate)certs[i]).getIssuerDN()) ) {
				// end of chain
				break;
			}
		}
		int certChainSize = i - startIndex + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return Optional.of(ret);
	}

	/**
	 * Lets subjects refused earlier be asked about again on the next validation.
	 */
	public void resetTempReject() {
		certificateTempReject.clear();
	}
}
