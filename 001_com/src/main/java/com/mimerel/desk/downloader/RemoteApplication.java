/*
 * Stages and launches applications described by JNLP through a shared ApplicationRepository. A
 * launch first deploys a fully staged copy, or else downloads what is needed while a feedback
 * window is shown. It then builds a javaw command that starts the bootstrap jar with the
 * application's class path, main class, system properties and proxy settings, and hands it to a
 * ProcessLauncher. Failed launches are retried on a timer thread every 20 seconds, up to four
 * times, before the caller's exception handler gets the error. The repository and the security
 * flag are static, so every instance shares them.
 */
package com.mimerel.desk.downloader;

import com.mimerel.hub.Helper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle JNLP application resource downloading and integrity validation.
 * <br>
 * In order to only load valid applications, first use {@link #updateAll(Predicate)} to stage all available
 * applications like this: <code>
 *     new RemoteApplication(null)
 *          .updateAll(url -> {
 *              return (! url.toString().contains("unwanted/"))
 *              && (url.toString().contains("wanted/");
 *          });
 * </code>
 * Then deploy the actual application, which is started through the bootstrap jar:<code>
 *     new RemoteApplication(Bootstrap.getJar())
 *          .prepareApplication(...)
 * </code>
 */
public class RemoteApplication {

    /**
     * Receives the finished ProcessBuilder plus the Jnlp's security error and decides how to start
     * the process.
     */
    @FunctionalInterface
    public interface ProcessLauncher {
        void handle(ProcessBuilder processBuilder, String securityError) throws IOException;
    }

    /**
     * One repository per JVM under user.home/mimerel/javacache. The security flag is read through
     * a supplier, so later calls to setSecurityDisabled are seen.
     */
    private static final ApplicationRepository repository = new ApplicationRepository(new File(System.getProperty("user.home") + "/mimerel/javacache"), () -> isSecurityDisabled());
    /**
     * Timer(String) runs scheduled retries one after another on a single non-daemon thread.
     */
    private static final Timer RETRY_TIMER = new Timer("Retry Timer");
    private final static Logger LOGGER = LoggerFactory.getLogger(RemoteApplication.class);

    /**
     * Put on the -cp of the launched process; the staging-only use in the class comment passes
     * null.
     */
    private final File bootstrapJar;

    private static boolean securityDisabled;
    
    public static void setSecurityDisabled(boolean securityDisabled) {
    	RemoteApplication.securityDisabled = securityDisabled;
    }
    
    public static boolean isSecurityDisabled() {
    	return securityDisabled;
    }

    public RemoteApplication(File bootstrapJar) {
        this.bootstrapJar = bootstrapJar;
    }


    public void prepareApplication(ProcessLauncher processLauncher, Consumer<Exception> exceptionHandler, URL url, Properties systemProperties, String mainClassOverride, String... params) {
        // Entry point; the first attempt counts as retry 0.
        prepareApplication(processLauncher, exceptionHandler, 0, url, systemProperties, mainClassOverride, params);
    }


    private void prepareApplication(ProcessLauncher processLauncher, Consumer<Exception> exceptionHandler, int retry, URL url, Properties systemProperties, String mainClassOverride, String... params) { 
        try {
            ApplicationRepository.Jnlp jnlp = prepareApplication(url);
            File javaHome = new File(System.getProperty("java.home"));
            // Only file names are joined, with ';' separators; they resolve because the process
            // runs in the repository's jar folder, set below.
            String classPath = jnlp.classPath().stream().map(f -> f.getName()).collect(Collectors.joining(";"));
            // The child runs with a 256 MB heap, G1 and a 64 MB metaspace cap, uses the JRE's
            // cacerts file as its key store, and gets the JNLP URL as codeBase.
            List<String> appParams = new ArrayList<>(Arrays.asList(
        		    javaHome + "/bin/javaw", "-Xmx256m",
                    "-XX:+UseG1GC", "-XX:MaxMetaspaceSize=64M",
                    "-cp", bootstrapJar.toString(),
            		"-Djavax.net.ssl.keyStore=" + javaHome + "/lib/security/cacerts",
                    "-Dfile.encoding=UTF-8",
                    "-DcodeBase=" + url));
           // The caller's system properties follow the fixed options, each as -Dkey=value.
           systemProperties.forEach((k, v) -> {appParams.add("-D" + k + "=" + v);});
           try {
               appParams.addAll(getProxyParametersFor(url));
           } catch (URISyntaxException e) {
               LOGGER.warn("Proxy configuration failed", e);
           }
           appParams.addAll(Arrays.asList(Helper.getChildJreParameters()));
           // Everything from here on follows the main class Bootstrap and so reaches it as program
           // arguments: first the class path, then the application's main class, then params.
           appParams.addAll(Arrays.asList(
        		   "com.mimerel.desk.manager.Bootstrap",
                    classPath));
           // A non-null override replaces the main class named in the JNLP.
           if(mainClassOverride != null) {
                appParams.add(mainClassOverride);
           } else {
               appParams.add(jnlp.getMainClass());
           }
           appParams.addAll(Arrays.asList(params));
           
            processLauncher.handle(new ProcessBuilder(appParams)
                    .directory(repository.getJarFolder()),
                    jnlp.getSecurityError());
        } catch (ApplicationException | IOException | RuntimeException e) {
            // Attempts use retry 0 to 4, so the handler gets the error of the fifth failure, about
            // 80 seconds after the first; earlier failures are only logged.
            if(retry >= 4) {
                exceptionHandler.accept(e);
            } else {
                LOGGER.info("Got exception, retrying", e);
                RETRY_TIMER.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    
                        // Runs on the timer thread, so a later success or the final
                        // exceptionHandler call happens there, not on the caller's thread.
                        prepareApplication(processLauncher, exceptionHandler, retry + 1, url, systemProperties, mainClassOverride, params);
                    }
                }, 20000);
            }
        }
    }

    private ApplicationRepository.Jnlp prepareApplication(URL url) throws ApplicationException { 
        DownloadFeedbackFrame frame = new DownloadFeedbackFrame();
        ApplicationRepository.Jnlp jnlp;
        try{
         // first, try to deploy fully staged application
            LOGGER.info("Deploying staged application");
            jnlp = repository.deployStagedApplication(url);
            // A null result means the staged copy is incomplete, which triggers a download with
            // the frame's feedback.
            if(jnlp == null) {
                LOGGER.info("Application not fully staged. Re-deploying");
                // else, check remote and download what's needed
                jnlp = repository.loadApplication(url, frame.getDownloadFeedback());
            }
        } finally {
            // The frame is hidden and disposed even when deployment throws.
            frame.setVisible(false);
            frame.dispose();
        }
        return jnlp;
    }


    public List<String> getProxyParametersFor(URL backendUrl) throws IOException, URISyntaxException {
        // Only the first proxy returned by the default selector is used.
        Proxy proxyForMimeRel = ProxySelector.getDefault().select(backendUrl.toURI()).get(0);
        LOGGER.info("Proxy for " + backendUrl + ": "+ proxyForMimeRel);
        switch(proxyForMimeRel.type()) {
            case DIRECT:
                return Collections.emptyList();
            case HTTP:
                InetSocketAddress address = (InetSocketAddress)proxyForMimeRel.address();
                return Arrays.asList(
                        "-Dhttp.proxyHost=" + address.getHostString(),
                        "-Dhttp.proxyPort=" + address.getPort(),
                        "-Dhttps.proxyHost=" + address.getHostString(),
                        "-Dhttps.proxyPort=" + address.getPort(),
                        "-Dhttp.nonProxyHosts=localhost|127.0.0.1",
                        "-Dhttps.nonProxyHosts=localhost|127.0.0.1");
            // SOCKS and other types only log a warning and add no flags.
            default:
                LOGGER.warn("Unhandled case: " + proxyForMimeRel.type());
                return Collections.emptyList();
        }
    }


    public void cleanup() {
        try {
            // Cleanup failures are logged and swallowed.
            repository.clean();
        } catch (RuntimeException e) {
            LOGGER.warn("Cleanup failed", e);
        }
    }


    public void updateAll(Predicate<URL> filter) {
        // Stages every application whose URL the filter accepts, without launching anything.
        repository.stageAll(filter);
    }

}
