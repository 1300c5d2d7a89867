/*
 * Keeps a local cache of Java Web Start style applications: it fetches a JNLP descriptor over
 * HTTP, parses its codebase, jar list and main class, and makes sure every listed jar sits
 * validated in a jar folder. Downloads land in a staging folder, first under a ".notvalidated"
 * name and then, after MD5 and validation checks, under the plain staged name. Files reach the
 * repository only through a commit. Work runs on two priority thread pools, downloads then
 * validations, while per-name locks serialize file moves, checks and deletes on the same jar.
 * loadApplication refreshes and repairs before a launch, stageApplication and stageAll prefetch in
 * the background, deployStagedApplication promotes a staged set, and clean drops stale descriptors
 * and unreferenced jars.
 */
package com.mimerel.desk.downloader;

import com.mimerel.hub.Helper;
import com.mimerel.hub.UrlContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.NoSuchPaddingException;

import org.jboss.netty.handler.codec.http.HttpHeaderDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationRepository {

	private static final String UNEXPECTED_EXCEPTION = "Unexpected exception";
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationRepository.class);
	/**
	 * Each tag pattern captures the attribute text between the tag name and the closing '>'; only
	 * the first jnlp and application-desc match is used, while every jar match is read.
	 */
	private static final Pattern JNLP_TAG = Pattern.compile("<jnlp ([^>]*)>");
	private static final Pattern JAR_TAG = Pattern.compile("<jar ([^>]*)>");
	private static final Pattern APPL_TAG = Pattern.compile("<application-desc ([^>]*)>");
	/**
	 * Reads name="value" pairs where the name is any run of non-spaces and the value runs to the
	 * next double quote, so single-quoted values are not matched; main="true" href="a.jar" gives
	 * main→true and href→a.jar.
	 */
	private static final Pattern TAG_ATTRIBUTE = Pattern.compile("([^ ]*)=\"([^\"]*)\"");
	/**
	 * Bytes read so far per download URL, guarded by its own monitor; the same live map is handed
	 * to feedback listeners, so they see entries appear, grow and disappear as downloads end.
	 */
	private final Map<String, Integer> downloadProgress = new HashMap<>();
	private Crypto crypto;

	/**
	 * Forwards progress from pool threads to the listeners loadApplication registers; the
	 * copy-on-write list lets listeners be added or removed while a download thread is iterating
	 * it.
	 */
	private static class FeedbackDispatcher implements Feedback {

		private final List<Feedback> feedBacks = new CopyOnWriteArrayList<>();

		/**
		 * Not forwarded: downloadJars calls reset directly on the feedback it is given.
		 */
		@Override
		public void reset(ApplicationRepository.Jnlp jnlp, int total) {
		}

		@Override
		public void processed(String file, int current) {
			feedBacks.forEach(f -> f.processed(file, current));
		}

		@Override
		public void setDownloads(ApplicationRepository.Jnlp jnlp, Map<String, Integer> currentDownloads) {
			feedBacks.forEach(f -> f.setDownloads(jnlp, currentDownloads));
		}

		public void add(Feedback feedback) {
			feedBacks.add(feedback);
		}

		public void remove(Feedback feedback) {
			feedBacks.remove(feedback);
		}

	}

	/**
	 * An inner class because classPath and mainJar map each jar to its file in this repository's
	 * jar folder.
	 */
	public class Jnlp {

		private final URL codeBase;
		private final List<VersionedJar> jarFiles;
		private final String mainClass;
		private final String href;

		/**
		 * Last security error reported by validateJars for this descriptor; it is only replaced by
		 * another non-null error and never cleared.
		 */
		private String securityError;

		public Jnlp(URL codeBase, String href, String mainClass, List<VersionedJar> jarFiles) {
			super();
			this.codeBase = codeBase;
			this.href = href;
			this.mainClass = mainClass;
			this.jarFiles = jarFiles;
		}

		public URL getCodeBase() {
			return codeBase;
		}

		public String getMainClass() {
			return mainClass;
		}

		/**
		 * Repository files of all jars, in the order their jar tags appeared.
		 */
		public List<File> classPath() {
			return jarFiles.stream().map(f -> asRepository(f)).collect(Collectors.toList());
		}

		/**
		 * Throws NoSuchElementException when no jar was flagged main.
		 */
		public String mainJar() {
			return jarFiles.stream()
					.filter(j -> j.isMain())
					.map(f -> asRepository(f).toString())
					.findFirst()
					.get();
		}

		public String getSecurityError() {
			return securityError;
		}

		public void updateSecurityError(Validation validation) {
			if (validation.getSecurityError() != null) {
				this.securityError = validation.getSecurityError();
			}
		}

		/**
		 * Matches on the jar's base name, not its versioned name.
		 */
		public boolean contains(String filename){
			return jarFiles.stream().anyMatch( f -> f.baseName.equals(filename));
		}

		@Override
		public String toString() {
			return "JNLP@" + codeBase;
		}
	}

	/**
	 * The boolean passed to queue is true for work a caller waits on, such as descriptor fetches
	 * and launches, and false for background staging and checks.
	 */
	private final ThreadPoolWithPriority<DownloadTaskResult> downloads = new ThreadPoolWithPriority<>("Download");
	private final ThreadPoolWithPriority<ValidationTaskResult> validations = new ThreadPoolWithPriority<>("Validation");
	private final FeedbackDispatcher feedbackDispatcher = new FeedbackDispatcher();
	private final CookieManager msCookieManager = new CookieManager();
	/**
	 * One lock object per jar name, plus a shared "jnlp" entry for descriptor files; the map is
	 * synchronized so concurrent callers asking for the same name while its entry is present get
	 * the same object.
	 */
	private final Map<String, WeakReference<String>> jarLocks = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Layout under the given folder: jnlp holds committed descriptors, jars holds committed jars
	 * with their MD5 sidecars, staging holds downloads not yet committed.
	 */
	private final File jarFolder;
	private final File jnlpFolder;
	private final File stagingFolder;
	private final ValidationHelper validationHelper;

	/**
	 * Fails with IllegalStateException when Crypto cannot be built, since checked jar downloads
	 * need it to decrypt the remote MD5.
	 */
	public ApplicationRepository(File folder, Supplier<Boolean> validationDisabled) {
		this.jnlpFolder = new File(folder, "jnlp");
		this.jarFolder = new File(folder, "jars");
		this.stagingFolder = new File(folder, "staging");
		try {
			this.crypto = new Crypto();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException | IOException e) {
			throw new IllegalStateException("Encryption is not available", e);
		}
		ensureDirsExist();
		validationHelper = new ValidationHelper(validationDisabled);
		downloads.startThreads(4);
		validations.startThreads(8);
	}

    public File getJarFolder() {
        return jarFolder;
    }

    /**
     * Also called before each download, so a folder removed while running is recreated.
     */
    private void ensureDirsExist() {
		Helper.mkdirs(jnlpFolder);
		Helper.mkdirs(jarFolder);
		Helper.mkdirs(stagingFolder);

	}

	/**
	 * With forceCommit the staged copy is moved into the jnlp folder and that file is returned;
	 * otherwise the staging file is returned and the repository copy stays as it was. Descriptors
	 * get no MD5 check and no If-Modified-Since.
	 */
	public File downloadJnlp(URL url, boolean forceCommit) throws IOException {

		File jnlpFile = asJnlpFileInRepository(url);
		File stagingJnlp = asStaging(jnlpFile);
		Callable<DownloadTaskResult> jnlpDownload = () -> {
			DownloadTaskResult downloadResult = new DownloadTaskResult(url.toString());
			try {
				// A null jar makes the move into place use the shared "jnlp" lock.
				downloadSynchro(null, url, 0, null, stagingJnlp, false);
			} catch (IOException e) {
				LOGGER.info("Jnlp download failed: " + url, e);
				Helper.delete(stagingJnlp);
				downloadResult.exceptions.add(e);
			}
			return downloadResult;
		};

		FutureTask<DownloadTaskResult> task = downloads.queue(jnlpDownload, url.toString(), true);
		try {
			TaskResult res = task.get();
			if (res.exceptions.size() > 0) {
				Helper.delete(stagingJnlp);
				// The task records only IOExceptions, so the cast holds; other failures escape the
				// callable and arrive as an ExecutionException below.
				throw (IOException) res.exceptions.get(0);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			// Runtime exceptions such as the IllegalStateException for a non-200 response end up
			// here, because the callable catches every IOException itself.
			throw (RuntimeException) e.getCause();
		}

		if (forceCommit) {
			commitFileFromStaging(null, jnlpFile, false);
			return jnlpFile;
		}
		return stagingJnlp;
	}

	public Jnlp parseJnlp(File jnlpFile) throws IOException {
		try {
			// Lines are joined with spaces so a tag split across lines still matches the
			// single-line tag patterns.
			String jnlpContent = String.join(" ", Files.readAllLines(jnlpFile.toPath()));
			return parseJnlp(jnlpContent);
		} catch (RuntimeException e) {
			// A descriptor that cannot be parsed is deleted so it is not read again; an
			// IOException from reading leaves the file in place.
			Helper.delete(jnlpFile);
			throw e;
		}

	}

	/**
	 * Only the first match counts; a missing tag throws IllegalStateException naming the
	 * description.
	 */
	private Map<String, String> extractTag(Pattern pattern, String content, String description) {
		Matcher contentMatcher = pattern.matcher(content);
		if (!contentMatcher.find()) {
			throw new IllegalStateException("No " + description + " found");
		}
		String tag = contentMatcher.group(1);
		return extractAttributesOfTag(tag);
	}

	/**
	 * Duplicate attribute names keep the last value, since each match is put into the map.
	 */
	private Map<String, String> extractAttributesOfTag(String tag) {
		Map<String, String> attributes = new HashMap<>();
		Matcher attr = TAG_ATTRIBUTE.matcher(tag);
		while (attr.find()) {
			attributes.put(attr.group(1), attr.group(2));
		}
		return attributes;
	}

	/**
	 * The mapping function throws instead of returning, so a missing key fails and a present key
	 * returns its value without changing the map.
	 */
	private String getOrFail(Map<String, String> attributes, String key) {
		return attributes.computeIfAbsent(key, k -> {
			throw new IllegalStateException("Unable to find " + k);
		});
	}

	/**
	 * The codebase is checked for '@' and against the UrlContext whitelist before any jar URL is
	 * built from it, and the href must also avoid '..' and ':' because stageAll appends it to the
	 * codebase. A jar tag needs href, may carry version, and main="true" marks at most one main
	 * jar. A descriptor with no jar tags yields an empty list.
	 */
	public Jnlp parseJnlp(String jnlpContent) throws MalformedURLException {

		Map<String, String> jnlpAttributes = extractTag(JNLP_TAG, jnlpContent, "jnlp tag");

		String codebase = getOrFail(jnlpAttributes, "codebase");
		validateJnlpField(codebase, true);

		if (!UrlContext.isWhiteListed(new URL(codebase))) {
			throw new IllegalStateException("Unauthorized URL: " + codebase);
		}

		String href = getOrFail(jnlpAttributes, "href");
		validateJnlpField(href, false);

		List<VersionedJar> allJarFiles = new ArrayList<>();

		String hostname;
		try {
			hostname = new URL(codebase).getHost();
		} catch (IOException e) {
			hostname = "unk";
		}

		VersionedJar mainFound = null;

		Matcher jarMatcher = JAR_TAG.matcher(jnlpContent);
		while (jarMatcher.find()) {
			Map<String, String> jarAttributes = extractAttributesOfTag(jarMatcher.group(1));
			// A missing version attribute leaves the version null, which getUnversionedJars treats
			// as unversioned.
			VersionedJar versionedJar = new VersionedJar(hostname, getOrFail(jarAttributes, "href"), jarAttributes.get("version"));

			if ("true".equals(jarAttributes.get("main"))) {
				if (mainFound != null) {
					throw new IllegalStateException("Two main jars found: " + mainFound + " and " + versionedJar);
				}
				mainFound = versionedJar;
				versionedJar.main = true;
			}

			// Only '@' is rejected here, since the jar path is checked in URL mode.
			validateJnlpField(versionedJar.jarPath(), true);
			allJarFiles.add(versionedJar);

		}

		Map<String, String> applAttributes = extractTag(APPL_TAG, jnlpContent, "application tag");
		String mainClass = getOrFail(applAttributes, "main-class");

		return new Jnlp(new URL(codebase), href, mainClass, allJarFiles);
	}


// Safe for file storage, other than ..
	private void validateJnlpField(String value, boolean url) {
		// In URL mode only '@' is refused; in path mode '..' and ':' are refused too, so
		// "../x.jnlp" passes as a URL but fails as a path.
		if (value.contains("@")) {
			throw new IllegalStateException("Unexpected char found in " + value);
		}

		if (!url && (value.contains("..") || (value.contains(":")))) {
			throw new IllegalStateException("Unexpected char found in " + value);
		}
	}

	/**
	 * The exception list is synchronized because tasks fill it on pool threads and the caller
	 * reads it after get().
	 */
	private static class TaskResult {

		final String identifier;
		final List<Exception> exceptions = Collections.synchronizedList(new ArrayList<>());

		public TaskResult(String identifier) {
			this.identifier = identifier;
		}
	}

	private static class DownloadTaskResult extends TaskResult {

		/**
		 * Validation step to queue once the download succeeded; left null when the download failed
		 * or got 304.
		 */
		private Callable<ValidationTaskResult> next;

		public DownloadTaskResult(String identifier) {
			super(identifier);
		}
	}

	private static class ValidationTaskResult extends TaskResult {

		/**
		 * Set when the checked file is missing or fails validation; securityError is only set for
		 * a file that passed.
		 */
		private boolean invalid = false;
		private String securityError = null;

		public ValidationTaskResult(String id) {
			super(id);
		}
	}

	/**
	 * Feedback is reset to two steps per jar: one after the download, and one after validation or
	 * straight after a failed download, so 3 jars give a total of 6. Validations are queued from
	 * this thread only as each download future is read, in submission order. Returns every
	 * collected exception, or an empty list.
	 */
	public List<Exception> downloadJars(Jnlp jnlp, Set<VersionedJar> filesToDownload, boolean immediateStartup, Feedback feedback) {

		if (feedback != null) {
			feedback.reset(jnlp, filesToDownload.size() * 2);
		}

		AtomicInteger downloadedCount = new AtomicInteger(0);

		List<FutureTask<DownloadTaskResult>> allDownloadTasks = new ArrayList<>();

		for (VersionedJar jar : filesToDownload) {
			// One download task per jar file

			Callable<DownloadTaskResult> downloadCall = () -> {
				DownloadTaskResult result = new DownloadTaskResult(jar.baseName);

				// A false result covers both failure and an HTTP 304, and in either case no
				// validation task is created.
				boolean downloadSuccess = downloadJarSynchro(jnlp, jar, result.exceptions);
				feedbackDispatcher.processed(jar.baseName, downloadedCount.incrementAndGet());

				if (downloadSuccess) {
					result.next = createDownloadValidationTask(jar, result, downloadedCount);
				} else {
					// Here, downloaded=total
					feedbackDispatcher.processed(jar.baseName, downloadedCount.incrementAndGet());
				}

				return result;
			};

			FutureTask<DownloadTaskResult> downloadTask = downloads.queue(downloadCall, jar.jarName(), immediateStartup);
			allDownloadTasks.add(downloadTask);

		}

		List<Exception> errors = new ArrayList<>();
		List<FutureTask<ValidationTaskResult>> allValidationTasks = new ArrayList<>();

		for (FutureTask<DownloadTaskResult> download : allDownloadTasks) {
			try {
				DownloadTaskResult taskResult = download.get();
				errors.addAll(taskResult.exceptions);
				if (taskResult.next != null) {
					// Always queued with true, whatever immediateStartup was.
					FutureTask<ValidationTaskResult> task = validations.queue(taskResult.next, "downloaded-" + taskResult.identifier, true);
					allValidationTasks.add(task);
				}
			} catch (InterruptedException | ExecutionException e) {
				// A download task that threw is recorded as an error and gets no validation step.
				errors.add(e);
			}
		}

		for (FutureTask<ValidationTaskResult> validation : allValidationTasks) {
			try {
				TaskResult taskResult = validation.get();
				errors.addAll(taskResult.exceptions);
			} catch (InterruptedException | ExecutionException e) {
				errors.add(e);
			}
		}

		return errors;
	}

	/**
	 * A null jar stands for a descriptor file, and all descriptors share one lock.
	 */
	private WeakReference<String> fileLock(VersionedJar jar) {
		if (jar == null) {
			return jarLocks.computeIfAbsent("jnlp", WeakReference::new);
		}
		return jarLocks.computeIfAbsent(jar.jarName(), WeakReference::new);
	}

	private Callable<ValidationTaskResult> createDownloadValidationTask(VersionedJar jar, DownloadTaskResult download, AtomicInteger downloadedCount) {
		return () -> validateDownloadedJarSync(jar, download, downloadedCount);

	}

	/**
	 * Runs on the validation pool after a download into the ".notvalidated" file. If the
	 * repository already holds the versioned jar, the staged copy is discarded. Otherwise the file is
	 * validated and then moved with its MD5 sidecar to the plain staging name. A commit therefore
	 * only ever finds validated files under that name.
	 */
	private ValidationTaskResult validateDownloadedJarSync(VersionedJar jar, DownloadTaskResult download,
			AtomicInteger downloadedCount) throws IOException {
		File repoFile = asRepository(jar);
		File stagingFile = asStaging(jar);
		File asNotValidated = asNotValidated(stagingFile);
		ValidationTaskResult result = new ValidationTaskResult(jar.baseName);

		try {
			synchronized (fileLock(jar)) {
				// A versioned jar already in the repository needs no new copy, so any staged one
				// is dropped and the result carries no error.
				if (repoFile.exists() && jar.isVersioned()) {
					LOGGER.info("Already present in repo: {}", repoFile);

					cleanStaging(jar, stagingFile);

					return result;
				}

				// Validate now
				jar.validityChecked = false;
				if (validationHelper.isValid(jar, asNotValidated.toPath())) {
					LOGGER.info("Validated+Staging: {}", repoFile);

					synchronized (fileLock(jar)) {
						// The jar moves before its MD5 sidecar; the same lock is already held, so
						// this inner block re-enters it.
						Files.move(asNotValidated.toPath(), stagingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						Files.move(validationHelper.md5Path(asNotValidated.toPath()), validationHelper.md5Path(stagingFile.toPath()), StandardCopyOption.REPLACE_EXISTING);
					}

				} else {

					LOGGER.info("Invalid: {}", repoFile);
					// A rejected download is deleted and reported, so the plain staged name never
					// holds it.
					deleteJarFile(jar, asNotValidated(stagingFile));

					result.exceptions.add(new RuntimeException("Invalid jar"));
				}
			}
		} catch (RuntimeException e) {
			LOGGER.warn("Cannot validate file: " + repoFile, e);
			result.exceptions.add(e);
		} finally {
			// Runs on every path, including exceptions, so a validated jar always takes its second
			// feedback step.
			feedbackDispatcher.processed(jar.baseName, downloadedCount.incrementAndGet());
		}

		return result;
	}

	/**
	 * A versioned jar already in staging or in the repository is skipped and reported as success;
	 * an unversioned jar is always fetched. The body goes to the ".notvalidated" file, and
	 * failures are added to the list with false returned instead of being thrown.
	 */
	private boolean downloadJarSynchro(Jnlp jnlp, VersionedJar jar, List<Exception> errors) throws IOException {
		File stagingJar = asStaging(jar);
		URL jarUrl = append(jnlp.getCodeBase(), jar.jarPath());
		if (!((stagingJar.exists()) || (asRepository(jar).exists())) || !jar.isVersioned()) {
			try {
				// For a jar missing from the repository timestampOf gives 0, so no
				// If-Modified-Since header is sent and a full copy is expected.
				return downloadSynchro(jnlp, jarUrl, timestampOf(jar), jar, asNotValidated(stagingJar), true);
			} catch (IOException e) {
				LOGGER.warn("Cannot download the file: {}: {}", stagingJar, e.getMessage());
				LOGGER.info("Download failed", e);
				errors.add(e);
				return false;
			} catch (RuntimeException e) {
				LOGGER.info(UNEXPECTED_EXCEPTION, e);
				errors.add(e);
				return false;
			}
		}
		return true;
	}

	private boolean downloadSynchro(Jnlp jnlp, URL url, long lastModified, VersionedJar jar, File target, boolean checkMd5) throws IOException {
		// Same download with no header callback.
		return downloadSynchro(jnlp, url, lastModified, jar, target, null, checkMd5);
	}

	// If versionned and exist already, than bail out
	// If exist, then check timestamp
	// Validation should be async, and imply a move in staging
	private boolean downloadSynchro(Jnlp jnlp, URL url, long lastModified, VersionedJar jar, File target, Consumer<Map<String, List<String>>> headersHandler,
			boolean checkMd5)
			throws IOException {
		// Formatted even when zero; it is sent only when lastModified is positive and otherwise
		// just logged.
		String lastModifiedStr = HttpHeaderDateFormat.get().format(new Date(lastModified));

		URI uri;
		try {
			uri = url.toURI();
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Unexpected uri", e);
		}

		LOGGER.info("Downloading {} / {}", url, lastModifiedStr);
		ensureDirsExist();
		HttpURLConnection jarConnection = (HttpURLConnection) url.openConnection();
		if (lastModified > 0) {
			jarConnection.setRequestProperty("If-Modified-Since", lastModifiedStr);
		}

		// Cookies stored for this URI from earlier responses go out with the request.
		injectCookies(uri, jarConnection);
		jarConnection.setDoOutput(true);

		// getResponseCode opens the connection, so every request property must be set before this
		// point; a 304 returns false with no file written.
		if (jarConnection.getResponseCode() == 304) {
			LOGGER.info("Up-to-date {}", url);
			return false;
		} else if (jarConnection.getResponseCode() != 200) {
			throw new IllegalStateException("Download failed: " + jarConnection.getResponseCode() + "-" + jarConnection.getContent());
		}

		// Cookies are only kept from 200 responses.
		extractCookies(uri, jarConnection);

		if (headersHandler != null) {
			headersHandler.accept(jarConnection.getHeaderFields());
		}

		String remoteMd5;
		// The expected MD5 comes from the stxCk response header or, when that is absent, from a
		// separate check request, and is decrypted before comparison; without checkMd5 the
		// comparison is skipped.
		if (checkMd5) {
			String stxCk = jarConnection.getHeaderField("stxCk");
			if (stxCk == null) {
				stxCk = downloadChecksum(url);
			}
			remoteMd5 = crypto.decrypt(stxCk);
		} else {
			remoteMd5 = "";
		}

		// The body is written to a temp file first, then moved onto the target under the jar's
		// lock once complete, so readers holding the lock never see a half-written target.
		File temp = File.createTempFile("download", target.getName());
		boolean complete = false;

		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
			ValidationHelper.MD5FromStream streamResult = ValidationHelper.processStreamWithMD5(jarConnection.getInputStream(), out, read -> {
				synchronized (downloadProgress) {
					updateProgress(jnlp, url.toString(), read);
				}
			});

			LOGGER.info("Downloaded {} bytes, local MD5={}, remote MD5={}", streamResult.streamLength, streamResult.md5, remoteMd5);
			// A mismatch leaves complete false, so the temp file is deleted and the target is not
			// touched.
			if (checkMd5 && !remoteMd5.equals(streamResult.md5)) {
				throw new IOException("MD5 mismatch");
			}
			complete = true;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Unable to load MD5", e);
		} finally {
			// Only a complete body replaces the target, under the jar's lock.
			if (complete) {
				synchronized (fileLock(jar)) {
					Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// After a successful move the temp file is already gone; this delete matters for
			// failed or mismatched downloads.
			Helper.delete(temp);

			synchronized (downloadProgress) {
				// The URL's progress entry is removed on every outcome, and listeners get the
				// updated map.
				downloadProgress.remove(url.toString());
				feedbackDispatcher.setDownloads(jnlp, downloadProgress);
			}
		}

		LOGGER.info("Downloaded {} into {}", url, target);
		return true;
	}

	/**
	 * Each Set-Cookie header may hold several cookies; all are stored against the request URI, and
	 * null or empty headers are skipped.
	 */
	private void extractCookies(URI uri, HttpURLConnection jarConnection) {
		List<String> cookies = jarConnection.getHeaderFields().get("Set-Cookie");
		if (cookies == null) {
			return;
		}

		for (String cookie : cookies) {
			if (cookie != null && !cookie.isEmpty()) {
				HttpCookie.parse(cookie).forEach(c -> msCookieManager.getCookieStore().add(uri, c));
			}
		}
	}

	/**
	 * Cookies are sent as name=value pairs, joined by ";". The header is set only when the store
	 * holds cookies for this URI.
	 */
	private void injectCookies(URI uri, HttpURLConnection jarConnection) {
		if (msCookieManager.getCookieStore().get(uri).size() > 0) {
			jarConnection.setRequestProperty("Cookie", msCookieManager.getCookieStore().get(uri).stream().map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining(";")));
		}
	}

	/**
	 * Keeps everything up to the last '/' and asks for the jar by name, so ".../app/lib.jar"
	 * becomes ".../app/?check&jar=lib.jar". Any status other than 200 throws
	 * IllegalStateException; the whole body is read in 64-byte chunks and decoded with the
	 * platform default charset.
	 */
	private String downloadChecksum(URL url) throws MalformedURLException, IOException {

		String jarName = url.toString().substring(url.toString().lastIndexOf('/') + 1);

		URL checkUrl = new URL(url.toString().substring(0, url.toString().lastIndexOf('/') + 1) + "?check&jar=" + jarName);
		LOGGER.info("Downloading {}", checkUrl);
		HttpURLConnection checkUrlConnection = (HttpURLConnection) checkUrl.openConnection();
		if (checkUrlConnection.getResponseCode() != 200) {
			throw new IllegalStateException("Failed to get checksum: " + checkUrlConnection.getResponseCode() + ": " + checkUrlConnection.getResponseMessage());
		}

		byte[] buffer = new byte[64];
		int read;
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		try (InputStream checkStream = checkUrlConnection.getInputStream()) {
			while ((read = checkStream.read(buffer, 0, buffer.length)) >= 0) {
				byteArray.write(buffer, 0, read);
			}
		}
		return new String(byteArray.toByteArray());
	}

	/**
	 * Adds read bytes to the URL's running total, so 4096 then 1024 makes 5120, then pushes the
	 * whole map to listeners; the caller already holds the same monitor, so these blocks re-enter
	 * it.
	 */
	private void updateProgress(Jnlp jnlp, String url, int read) {
		synchronized (downloadProgress) {
			Integer progress = downloadProgress.getOrDefault(url, 0);
			downloadProgress.put(url, progress + read);
		}

		synchronized (downloadProgress) {
			feedbackDispatcher.setDownloads(jnlp, downloadProgress);
		}
	}

	/**
	 * Refreshes and commits the descriptor, falling back to the repository copy if that fails,
	 * validates every repository jar, commits jars valid in staging, then runs up to three rounds
	 * of download, commit and revalidation for what is still missing plus all unversioned jars.
	 * Feedback moves from step 1, descriptor parsed, to step 2, repository checked, before
	 * downloads reset it. Any failure ends in ApplicationException.
	 */
	public Jnlp loadApplication(final URL jnlpUrl, Feedback feedback) throws ApplicationException {
		LOGGER.warn("Loading full application {}", jnlpUrl);
		validationHelper.resetTempReject();
		try {
			feedback.reset(null, 2);

			File refreshedJnlp;
			try {
				refreshedJnlp = downloadJnlp(jnlpUrl, true);
			} catch (IOException | RuntimeException e) {
				LOGGER.warn("Unable to check JNLP file", e);
				// If no descriptor was ever committed, parsing this path throws an IOException and
				// the load ends in ApplicationException.
				refreshedJnlp = asJnlpFileInRepository(jnlpUrl);
			}
			Jnlp jnlp = parseJnlp(refreshedJnlp);

			feedback.processed(jnlp.codeBase.toString(), 1);

			LOGGER.info("All jars: {}", jnlp.jarFiles);
			// Validate jars in repository
			Validation invalidJarsInRepo = validateJars(jnlp, null, this::asRepository);

			LOGGER.info("Missing jars: {}", invalidJarsInRepo);

			feedback.processed(jnlp.codeBase.toString(), 2);

			// Check if unversioned jar
			Set<VersionedJar> unversionedJars = getUnversionedJars(jnlp);
			LOGGER.info("Unversioned jars: {}", unversionedJars);

			// Repo Jar Invalid ?
			// Staging Jar and JNLP may be missing
			if (!invalidJarsInRepo.invalidJars.isEmpty() || !unversionedJars.isEmpty()) {

				// Only jars already invalid in the repository are checked in staging; a failing
				// staged file is deleted here as well.
				Validation invalidJarsInStaging = validateJars(jnlp, invalidJarsInRepo.invalidJars, this::asStaging);

				// Interesting jar that are invalid in repo but valid
				// in staging
				Set<VersionedJar> invalidInRepoValidInStaging = invalidInRepoValidInStaging(invalidJarsInStaging, invalidJarsInRepo);

				Set<VersionedJar> copiedFromStaging = new HashSet<>();
				for (VersionedJar invalidJar : invalidInRepoValidInStaging) {
					commitFileFromStaging(invalidJar, asRepository(invalidJar), true);
					copiedFromStaging.add(invalidJar);
				}

				LOGGER.info("Copied from stage: {}", copiedFromStaging);
				// Committed files are checked again, and any that still fail go back into the
				// missing set.
				Validation invalidJarsCopiedFromStaging = validateJars(jnlp, copiedFromStaging, jar -> asRepository(jar));
				// "Copy" is now the most likely outcome, but maybe it's not
				invalidJarsInRepo.invalidJars.removeAll(copiedFromStaging);
				invalidJarsInRepo.invalidJars.addAll(invalidJarsCopiedFromStaging.invalidJars);

				LOGGER.info("Missing jars after copy from stage: {}", invalidJarsInRepo);

				// Even if valid in repository, these jar should be downloaded
				invalidJarsInRepo.invalidJars.addAll(unversionedJars);

				// Download again jar that have not been copied
				List<Exception> errors = Collections.emptyList();
				int maxRetry = 3;
				// maxRetry-- > 0 passes for 3, 2 and 1, giving at most three rounds unless the set
				// empties first.
				while (!invalidJarsInRepo.invalidJars.isEmpty() && (maxRetry-- > 0)) {
					try {
						// The caller's feedback is registered only for this round, so progress
						// from download threads reaches it through the dispatcher.
						feedbackDispatcher.add(feedback);
						errors = downloadJars(jnlp, invalidJarsInRepo.invalidJars, true, feedback);
					} finally {
						feedbackDispatcher.remove(feedback);
					}

					// Each download ends in staging, so every jar in the round is committed. Jars
					// with nothing staged are left as they are, and a failed one is tried again.
					for (VersionedJar invalidJar : invalidJarsInRepo.invalidJars) {
						commitFileFromStaging(invalidJar, asRepository(invalidJar), true);
					}

					// The result replaces the set, so the next round fetches only what is still
					// invalid.
					invalidJarsInRepo = validateJars(jnlp, invalidJarsInRepo.invalidJars, this::asRepository);
				}

				// errors holds only the last round's exceptions, and any of them fails the load.
				if (!errors.isEmpty()) {
					throw new ApplicationException(errors);
				}

				if (!invalidJarsInRepo.invalidJars.isEmpty()) {
					throw new ApplicationException("Invalid files: " + invalidJarsInRepo);
				}
			}
			return jnlp;
		} catch (IOException | RuntimeException e) {
			LOGGER.info(UNEXPECTED_EXCEPTION, e);
			throw new ApplicationException(e);
		}
	}

	/**
	 * Fetches the descriptor into staging without committing it, then downloads at background
	 * priority and without feedback the jars invalid in both staging and repository. When any such
	 * jar exists, every unversioned jar is fetched too. The staged descriptor is returned whatever
	 * the downloads did.
	 */
	public Jnlp stageApplication(final URL jnlpUrl) throws ApplicationException {
		try {
			File refreshedJnlp = downloadJnlp(jnlpUrl, false);
			Jnlp stagedJnlp = parseJnlp(refreshedJnlp);
			// Both checks delete files that fail validation, in staging and in the repository.
			Validation invalidStagedJars = validateJars(stagedJnlp, null, this::asStaging);
			Validation invalidRepoJar = validateJars(stagedJnlp, null, this::asRepository);

			Set<VersionedJar> missingFromRepoAndStaging = new HashSet<>(invalidStagedJars.invalidJars);
			// Intersection: a jar invalid only in staging or only in the repository is not fetched
			// again.
			missingFromRepoAndStaging.retainAll(invalidRepoJar.invalidJars);

			if (!missingFromRepoAndStaging.isEmpty()) {
				missingFromRepoAndStaging.addAll(getUnversionedJars(stagedJnlp));
				downloadJars(stagedJnlp, missingFromRepoAndStaging, false, null);
			}

			return stagedJnlp;

		} catch (IOException e) {
			LOGGER.info(UNEXPECTED_EXCEPTION, e);
			throw new ApplicationException(e);
		}
	}

	/**
	 * Returns null when no staged descriptor exists, when a jar is invalid both staged and in the
	 * repository, or on IOException. A failed jar commit is rethrown as IllegalStateException and
	 * is not caught here.
	 */
	public Jnlp deployStagedApplication(URL jnlpUrl) throws ApplicationException {
		try {
			File jnlpFile = asJnlpFileInRepository(jnlpUrl);
			File stagingJnlp = asStaging(jnlpFile);
			if (!stagingJnlp.exists()) {
				return null;
			}

			Jnlp stagedJnlp = parseJnlp(stagingJnlp);

			Validation invalidStagedJars = validateJars(stagedJnlp, null, this::asStaging);
			Validation invalidRepoJars = validateJars(stagedJnlp, null, this::asRepository);

			// With jar missing from both repo and staging, we cannot go on
			Set<VersionedJar> missingFromRepoAndStaging = new HashSet<>(invalidStagedJars.invalidJars);
			missingFromRepoAndStaging.retainAll(invalidRepoJars.invalidJars);

			if (!missingFromRepoAndStaging.isEmpty()) {
				return null;
			}

			// Check if files can be copied
			Set<VersionedJar> invalidInRepoValidInStaging = invalidInRepoValidInStaging(invalidStagedJars, invalidRepoJars);
			LOGGER.info("Invalid in repo, valid from staging: " + invalidInRepoValidInStaging);
			invalidInRepoValidInStaging.forEach(jar -> {
				try {
					commitFileFromStaging(jar, asRepository(jar), true);
				} catch (IOException e1) {
					throw new IllegalStateException(e1);
				}
			});

			// The descriptor is committed after its jars, without the MD5 sidecar requirement.
			commitFileFromStaging(null, jnlpFile, false);
			return stagedJnlp;
		} catch (IOException e) {
			LOGGER.info("Unexpected exception when deploying staged application", e);
			return null;
		}
	}

	/**
	 * Set difference: with repository-invalid {a, b} and staging-invalid {b}, only a is returned.
	 */
	private Set<VersionedJar> invalidInRepoValidInStaging(Validation invalidStagedJars, Validation invalidRepoJars) {
		return invalidRepoJars.invalidJars.stream()
				.filter(j -> !invalidStagedJars.invalidJars.contains(j))
				.collect(Collectors.toSet());
	}

	/**
	 * Checks each jar of the descriptor, or only those in jarsToCheck when it is non-null, at the
	 * location jarToFile gives. A missing file is invalid and left alone, a file failing
	 * validation is invalid and deleted, and a valid file may still report the jar's security
	 * error. Tasks that throw are logged and count as neither valid nor invalid.
	 */
	private Validation validateJars(Jnlp jnlp, Set<VersionedJar> jarsToCheck, Function<VersionedJar, File> jarToFile) {
		List<FutureTask<ValidationTaskResult>> allValidations = new ArrayList<>();

		for (VersionedJar jar : jnlp.jarFiles) {
			if ((jarsToCheck != null) && (!jarsToCheck.contains(jar))) {
				continue;
			}

			Callable<ValidationTaskResult> task = () -> {
				File jarToVerify = jarToFile.apply(jar);

				ValidationTaskResult verdict = new ValidationTaskResult(jar.baseName);

				synchronized (fileLock(jar)) {
					if (!jarToVerify.exists()) {
						verdict.invalid = true;
						return verdict;
					}
					if (!validationHelper.isValid(jar, jarToVerify.toPath())) {
						verdict.invalid = true;
						deleteJarFile(jar, jarToVerify);
					} else if (jar.securityError != null) {
						verdict.securityError = jar.securityError;
					}
					return verdict;
				}
			};

			// Queued at background priority, keyed by the path being checked.
			FutureTask<ValidationTaskResult> queued = validations.queue(task, jarToFile.apply(jar).toString(), false);
			allValidations.add(queued);
		}

		Validation validation = new Validation();
		for (FutureTask<ValidationTaskResult> task : allValidations) {
			try {
				ValidationTaskResult result = task.get();

				// A security error is recorded instead of an invalid mark; the task only sets it
				// for files that passed.
				if (result.securityError != null) {
					validation.setSecurityError(result.securityError);
				} else if (result.invalid) {
					// Result identifiers are base names, so the jar is looked up again, taking the
					// first one with that base name.
					validation.invalidJars.add(jnlp.jarFiles.stream().filter(j -> j.baseName.equals(result.identifier)).findFirst().get());
				}
			} catch (InterruptedException | ExecutionException e) {
				LOGGER.info("Validation task failed", e);

			}
		}

		// The descriptor keeps the error, so a later check without one does not clear it.
		jnlp.updateSecurityError(validation);

		return validation;
	}

	/**
	 * Deletes descriptors, committed or staged, that are older than 90 days or fail to parse, then
	 * removes every .jar in the jar and staging folders that no remaining descriptor lists; a
	 * staged descriptor last touched 100 days ago goes, and so do jars no other descriptor names.
	 */
	public void clean() {
		File[] jnlpFiles = jnlpFolder.listFiles();
		File[] stagingJnlpFiles = stagingFolder.listFiles(f -> f.getName().endsWith(".jnlp"));

		List<File> allJnlps = new ArrayList<>();
		if (jnlpFiles != null) {
			allJnlps.addAll(Arrays.asList(jnlpFiles));
		}

		if (stagingJnlpFiles != null) {
			allJnlps.addAll(Arrays.asList(stagingJnlpFiles));
		}

		List<Jnlp> jnlpFilesAfterCleaning = new ArrayList<>();

		for (File jnlpFile : allJnlps) {
			try {
				// Age comes from the file's modification time, so a descriptor rewritten by a
				// refresh starts its 90 days again.
				if (System.currentTimeMillis() > jnlpFile.lastModified() + TimeUnit.DAYS.toMillis(90)) {
					Helper.delete(jnlpFile);
				} else {
					jnlpFilesAfterCleaning.add(parseJnlp(jnlpFile));
				}
			} catch (IOException | RuntimeException e) {
				LOGGER.info("Removed unreadable file {} ({})", jnlpFile, e.getMessage());
				Helper.delete(jnlpFile);
			}
		}

		// Names come from jarName, the same name asRepository and asStaging give files, so a kept
		// jar is matched in either folder.
		Set<String> usefulJars = jnlpFilesAfterCleaning.stream().flatMap(jnlp -> jnlp.jarFiles.stream()).map(f -> f.jarName()).collect(Collectors.toSet());

		int deleted = cleanFolder(jarFolder, usefulJars);
		deleted += cleanFolder(stagingFolder, usefulJars);

		LOGGER.info("Removed {} files", deleted);
	}

	/**
	 * Only names ending in .jar are considered, so ".notvalidated" downloads stay; each deleted
	 * jar also loses its MD5 sidecar, and the count covers jars only.
	 */
	private int cleanFolder(File folder, Set<String> usefulJars) {
		int deleted = 0;
		File[] jarFiles = folder.listFiles(f -> f.getName().endsWith(".jar"));
		if (jarFiles != null) {
			for (int i = 0; i < jarFiles.length; i++) {
				File jarFile = jarFiles[i];
				if (!usefulJars.contains(jarFile.getName())) {
					deleted++;
					Helper.delete(jarFile);
					Helper.delete(validationHelper.md5Path(jarFile.toPath()).toFile());
				}
			}
		}
		return deleted;
	}

	// Try to stage all known applications
	public void stageAll(Predicate<URL> filter) {
		File[] jnlpFiles = jnlpFolder.listFiles();
		if (jnlpFiles == null) {
			return;
		}
		for (File jnlpFile : jnlpFiles) {
			try {
				Jnlp jnlp = parseJnlp(jnlpFile);
				URL jnlpUrl = append(jnlp.codeBase, jnlp.href);
				if (filter.test(jnlpUrl)) {
					LOGGER.info("Staging {}", jnlpUrl);
					stageApplication(jnlpUrl);
				}
			} catch (IOException | ApplicationException | RuntimeException e) {
				LOGGER.info("Unable to refresh application {}: {}", jnlpFile, e.getMessage());
			}
		}
		clean();
	}

	private void deleteJarFile(VersionedJar jar, File file) {
		synchronized (fileLock(jar)) {
			Helper.delete(file);
		}
	}

	/**
	 * Holds the jar's lock, or the shared descriptor lock for a null jar, for the whole move.
	 */
	private void commitFileFromStaging(VersionedJar jar, File repoFile, boolean hasValidation) throws IOException {
		File stagingFile = asStaging(repoFile);
		synchronized (fileLock(jar)) {
			commitFileFromStagingSync(repoFile, hasValidation, stagingFile);
		}
	}

	/**
	 * With hasValidation a staged file only counts as present together with its MD5 sidecar, and
	 * the sidecar moves with it. Nothing staged means nothing changes. A FileSystemException keeps
	 * an existing repository file and is only logged; with no repository file it is thrown.
	 */
	private void commitFileFromStagingSync(File repoFile, boolean hasValidation, File stagingFile) throws IOException {
		// Commiting the file from staging to the repo
		Path repoMd5 = validationHelper.md5Path(repoFile.toPath());
		Path stagingMd5 = validationHelper.md5Path(stagingFile.toPath());

		boolean sourceExists = stagingFile.exists() && (stagingMd5.toFile().exists() || !hasValidation);
		boolean targetExists = repoFile.exists() && (repoMd5.toFile().exists() || !hasValidation);

		// We have no file to commit
		if (!sourceExists) {
			return;
		}

		if (targetExists && hasValidation) {
			Helper.delete(repoMd5.toFile());
		}

		LOGGER.info("Moving file from {} to {}", stagingFile, repoFile);
		try {
			// The jar moves before its sidecar, so a failure on the first move leaves both staged
			// files in place.
			Files.move(stagingFile.toPath(), repoFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (hasValidation) {
				Files.move(stagingMd5, repoMd5, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (FileSystemException e) {
			if (!targetExists) {
				throw new IllegalStateException("Unable to copy file", e);
			}
			LOGGER.info("Ignoring new file(likely file used by another process): {}: {}", repoFile, e.getMessage());
		}
	}

	/**
	 * Deletes the sidecar before the jar and ignores IO errors, so a failure on the sidecar leaves
	 * the jar staged.
	 */
	private void cleanStaging(VersionedJar jar, File staging) {
		synchronized (fileLock(jar)) {
			if (!staging.exists()) {
				return;
			}
			try {
				Files.delete(validationHelper.md5Path(staging.toPath()));
				Files.delete(staging.toPath());
			} catch (IOException e) {
			}
		}
	}

	private File asRepository(VersionedJar jar) {
		return new File(jarFolder, jar.jarName());
	}

	private File asStaging(VersionedJar jar) {
		return new File(stagingFolder, jar.jarName());
	}

	private File asStaging(File repoFile) {
		return new File(stagingFolder, repoFile.getName());
	}

	private File asJnlpFileInRepository(URL url) throws MalformedURLException {
		URL urlNoPort = new URL(url.getProtocol(), url.getHost(), url.getPath());
		return new File(jnlpFolder, urlNoPort.toString().replaceAll("[:/\\?]", "_"));
	}

	private File asNotValidated(File stagingJar) {
		// "staging/a.jar" becomes "staging/a.jar.notvalidated", next to the file it will replace.
		return new File(stagingJar.toString() + ".notvalidated");
	}

	/**
	 * Adds '/' only when neither side has one: path "/app" with "lib/a.jar" gives
	 * "/app/lib/a.jar", and "/app/" gives the same; protocol, host and port come from the
	 * codebase.
	 */
	private URL append(URL codeBase, String path) throws MalformedURLException {
		String sep = "/";
		if (codeBase.getPath().endsWith("/") || path.startsWith("/")) {
			sep = "";
		}
		return new URL(codeBase, codeBase.getPath() + sep + path);
	}

	/**
	 * Zero when the jar is not in the repository, which makes downloadSynchro skip
	 * If-Modified-Since.
	 */
	private long timestampOf(VersionedJar jar) {
		File jarFile = asRepository(jar);
		if (jarFile.exists()) {
			return jarFile.lastModified();
		} else {
			return 0L;
		}
	}

	/**
	 * A jar tag without a version attribute counts as unversioned and is fetched on every load.
	 */
	private Set<VersionedJar> getUnversionedJars(Jnlp jnlp) {
		return jnlp.jarFiles.stream().filter(f -> f.version == null).collect(Collectors.toSet());
	}

	/**
	 * reset announces the total step count, processed reports the running count for a file, and
	 * setDownloads passes the live URL-to-bytes map during downloads.
	 */
	public interface Feedback {

		void reset(Jnlp jnlp, int total);

		void processed(String file, int current);

		void setDownloads(Jnlp jnlp, Map<String, Integer> currentDownloads);
	}
}
