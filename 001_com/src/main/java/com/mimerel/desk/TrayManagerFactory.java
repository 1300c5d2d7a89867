/*
 * Builds the system-tray icon and its popup menu for the device drivers manager, along with the
 * "Support" and "Configuration" submenus. init() must run before any add method because it creates
 * the three menus, and the order of the add calls sets the order of the items. Items either act
 * directly (opening folders, moving caches into a backup folder, opening the proxy window) or save
 * the instance-sharing and javaws-replacement flags and restart the device drivers. build()
 * attaches the finished popup to an icon loaded from the classpath.
 */
package com.mimerel.desk;

import com.mimerel.desk.downloader.RemoteApplication;
import com.mimerel.hub.Helper;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayManagerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrayManagerFactory.class);

    private PopupMenu popup;

    private PopupMenu support;

    private PopupMenu config;

    public void init() throws IOException {
        this.popup = new PopupMenu();
        this.support = new PopupMenu("Support");
        this.config = new PopupMenu("Configuration");
    }

    /**
     * The remote version is fetched each time the item is clicked, not when the menu is built;
     * with no local version the dialog shows only the Java version and "Bundled with kit".
     */
    public void addAboutItem(UpdateManager updateManager) {
        final MenuItem aboutItem = new MenuItem("About");
        this.popup.add(aboutItem);
        aboutItem.addActionListener((e) -> {
            String remoteVersion = updateManager.loadRemoteVersion();
            String localVersions;
            if (UpdateManager.loadLocalVersion() != null) {
                localVersions = "Installed device drivers version: "
                        + UpdateManager.loadLocalVersion()
                        + '\n'
                        + "Minimal device drivers version: " + (remoteVersion != null ? remoteVersion : "-");
            } else {
                localVersions = "Bundled with kit";
            }
            JOptionPane.showMessageDialog(null, "Java: " + System.getProperty("java.version") + '\n' + localVersions);
        });
    }

    public void cleanMimeRelDB() {
        final MenuItem cleanMimeRelDB = new MenuItem("Clean FF Acme db");
        this.support.add(cleanMimeRelDB);
        // Folders are moved into a new backup folder, not deleted. A missing storage directory
        // makes listFiles return null and the action does nothing. A failed move is logged and the
        // remaining folders are still moved.
        cleanMimeRelDB.addActionListener(e -> {
            File backupFile = MainApplication.createBackupFolder();
            File[] storageFolders = new File(MainApplication.mimerelUserFolder(), "profile\\storage\\default").listFiles();
            if (storageFolders == null) {
                return;
            }
            Arrays.stream(storageFolders)
                    .filter(f -> f.getName().toLowerCase().endsWith("acme.example"))
                    .forEach(f -> {
                        try {
                            Files.move(f.toPath(), new File(backupFile, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e1) {
                            LoggerFactory.getLogger(MainApplication.class).info("Unable to delete folder", e1);
                        }
                    });
        });
    }

    /**
     * The item is labelled by the caller; clicking it restarts the device drivers.
     */
    public void addExit(MenuItem exitItem) {
        this.popup.add(exitItem);
        exitItem.addActionListener((e) -> {
            MainApplication.restartDeviceDrivers();
        });
    }

    public void addLogs() {
        final MenuItem logsItem = new MenuItem("Logs");
        this.popup.add(logsItem);
        logsItem.addActionListener(e -> {
            try {
                new ProcessBuilder("explorer.exe", new File(System.getenv("PUBLIC"), "/mimerel/devicedrivers/logs").toString()).start();
            } catch (IOException e1) {
                LOGGER.info("Unable to start explorer", e1);
            }
        });
    }

    public void controlPanel() {
        // The item is added only when running inside the kit, where the batch file is resolved
        // from the kit folder and run through cmd /C.
        if (!Helper.isKitProcess()) return;
        final MenuItem controlPanel = new MenuItem("Control Panel");
        this.support.add(controlPanel);
        controlPanel.addActionListener(e -> {
            try {
                new ProcessBuilder("cmd.exe", "/C", Helper.kitFolder().resolve("Panneau_Configuration.bat").toString()).start();
            } catch (IOException e1) {
                LOGGER.info("Unable to start control panel", e1);
            }
        });
    }

    public void proxyConfig() {
        final MenuItem proxyConfigItem = new MenuItem("Proxy configuration");
        this.config.add(proxyConfigItem);
        proxyConfigItem.addActionListener(e -> {
            // Each click opens a new window that has been loaded with the current detected
            // setting.
            final ProxyConfigurationFrame frame = new ProxyConfigurationFrame();
            frame.load();
            frame.start();
        });
    }

    public void addJavaWsReplacement() {
        final CheckboxMenuItem javaWsReplacementItem = new CheckboxMenuItem("Javaws replacement");
        this.popup.add(javaWsReplacementItem);
        // The saved value is the inverse of the current static flag, not the item's new state, and
        // the shared-instance flag is written back unchanged; the restart then applies it.
        javaWsReplacementItem.addItemListener(e -> {
            Helper.saveProps(MainApplication.instanceShared, !MainApplication.useJavawsReplacement);
            MainApplication.restartDeviceDrivers();
        });
        // In AWT, setting the state in code fires no ItemEvent, so this does not trigger the save
        // and restart above.
        javaWsReplacementItem.setState(MainApplication.useJavawsReplacement);
    }

    public void addShared() {
        final CheckboxMenuItem sharedItem = new CheckboxMenuItem("Share instance");
        this.popup.add(sharedItem);
        sharedItem.addItemListener(e -> {
            Helper.saveProps(!MainApplication.instanceShared, MainApplication.useJavawsReplacement);
            MainApplication.restartDeviceDrivers();
        });
        sharedItem.setState(MainApplication.instanceShared);
    }

    /**
     * The label says "0 connection(s)" until ManagementHandler first reports a count, after which
     * it reads "N browser connection(s)".
     */
    public void addConnectionCount() {
        final MenuItem connectionCountItem = new MenuItem("0 connection(s)");
        this.popup.add(connectionCountItem);
        ManagementHandler.setConnectionListener(count -> {
            connectionCountItem.setLabel(count + " browser connection(s)");
        });
    }

    public void bypassSecurity() {
        final MenuItem bypassSecurity = new MenuItem("Bypass security (temporary)");
        this.support.add(bypassSecurity);
        // Nothing in this menu turns the flag off again; the label change shows it is in effect.
        bypassSecurity.addActionListener(e -> {
            bypassSecurity.setLabel("Bypassing Security");
            RemoteApplication.setSecurityDisabled(true);
        });
    }

    public void cleanJavaDB() {
        final MenuItem cleanJavaDB = new MenuItem("Clean Java caches");
        this.support.add(cleanJavaDB);
        cleanJavaDB.addActionListener(e -> {
            File backupFile = MainApplication.createBackupFolder();
            // Both moves share one try block, so if moving "java" fails the "javacache" folder is
            // left in place.
            try {
                Files.move(new File(MainApplication.mimerelUserFolder(), "java").toPath(), new File(backupFile, "java").toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(new File(MainApplication.mimerelUserFolder(), "javacache").toPath(), new File(backupFile, "javacache").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e1) {
                LoggerFactory.getLogger(MainApplication.class).info("Unable to delete folder", e1);
            }
        });
    }

    public void addSeparator() {
        this.popup.addSeparator();
    }

    public void addSupport() {
        this.popup.add(support);
    }

    public void addConfig() {
        this.popup.add(config);
    }

    /**
     * The icon is the first image in the classpath resource mimerel.ico, and the popup shows
     * whatever items were added before this call.
     */
    public TrayIcon build() throws IOException {
        final TrayIcon trayIcon = new TrayIcon(new Ico(Thread.currentThread().getContextClassLoader().getResourceAsStream("mimerel.ico")).getImage(0));
        trayIcon.setToolTip("Acme device drivers manager");
        trayIcon.setPopupMenu(this.popup);
        return trayIcon;
    }
}
