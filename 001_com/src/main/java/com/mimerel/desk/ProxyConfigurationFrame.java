/*
 * Shows a Swing window for choosing how device drivers reach the network: through browser
 * settings, the system proxy, a host:port proxy server, an auto-configuration script, or a direct
 * connection. load() reads the detected DDProxyConfig and selects the matching radio button,
 * filling in the text field where there is one. The OK button calls save(), which turns the
 * selected button back into a DDProxyConfig, stores it through ProxyDetector and restarts the
 * device drivers. Callers run load() before start() so the window opens with the current setting.
 */
package com.mimerel.desk;

import com.mimerel.desk.proxy.DDProxyConfig;
import com.mimerel.desk.proxy.ProxyDetector;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class ProxyConfigurationFrame extends JFrame {

    private static final String BROWSER_CONFIG = "Actual: ";
    private static final String USE_DIRECT_CONNECTION = "Use direct connection";
    private static final String USE_AUTOMATIC_PROXY_CONFIGURATION_SCRIPT = "Use automatic proxy configuration script";
    private static final String USE_PROXY_SERVER = "Use proxy server";
    private static final String USE_SYSTEM_PROXY = "Use system proxy";

    private final JTextField proxyServer = new JTextField();
    private final JTextField scriptUrl = new JTextField();

    private final JRadioButton useBrowser = new JRadioButton();
    private final JLabel browserConfig = new JLabel("---");
    private final JRadioButton useProxyServer = new JRadioButton();
    private final JRadioButton useScript = new JRadioButton();
    private final JRadioButton useDirect = new JRadioButton();
    private final JRadioButton useSystem = new JRadioButton();

    public ProxyConfigurationFrame() {
        build();
    }

    /**
     * Builds one grid cell that is anchored left and fills horizontally; weightx 1.0 lets the
     * label or text column take any extra width, while 0.0 keeps the radio-button column at its
     * preferred width.
     */
    private GridBagConstraints constraint(final int x, final int y, final double weigth) {
        final GridBagConstraints constr = new GridBagConstraints();
        constr.gridx = x;
        constr.gridy = y;
        constr.anchor = GridBagConstraints.WEST;
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = weigth;
        return constr;
    }

    /**
     * Places a radio button in column 0 and its caption in column 1 of row y; the caller advances
     * y.
     */
    private void addLine(final JPanel panel, int y, final JRadioButton button, final JLabel label) {
        panel.add(button, constraint(0, y, 0.0D));
        panel.add(label, constraint(1, y, 1.0D));
    }

    /**
     * Lays out the title, the grid of options and the OK/Cancel row from top to bottom with a
     * SpringLayout, so that pack() can size the content pane from its children.
     */
    private void build() {
        final Container mainPane = this.getContentPane();
        final SpringLayout mainLayout = new SpringLayout();
        mainPane.setLayout(mainLayout);

        final JLabel title = new JLabel("Proxy configuration");

        final JPanel proxyPanel = new JPanel();
        proxyPanel.setLayout(new GridBagLayout());
        int y = 0;

        // All five radio buttons share one group, so selecting one clears the others and save()
        // finds at most one selected.
        final ButtonGroup group = new ButtonGroup();

        group.add(useBrowser);
        // Row trace: the browser option is row 0 and its detected-setting label is row 2; system
        // is row 3; proxy server is rows 5 and 7; script is rows 8 and 10; direct is row 11; the
        // skipped rows hold no component.
        this.addLine(proxyPanel, y++, useBrowser, new JLabel("Load browser settings"));
        y++;
        proxyPanel.add(this.browserConfig, constraint(1, y, 1.0D));

        y++;
        group.add(useSystem);
        this.addLine(proxyPanel, y++, useSystem, new JLabel("Use system proxy"));
        y++;

        group.add(useProxyServer);
        this.addLine(proxyPanel, y++, useProxyServer, new JLabel("Use proxy server (hostname:port)"));
        y++;
        proxyPanel.add(proxyServer, constraint(1, y, 1.0D));

        y++;
        group.add(useScript);
        this.addLine(proxyPanel, y++, useScript, new JLabel("Use automatic proxy configuration script"));
        y++;
        proxyPanel.add(scriptUrl, constraint(1, y, 1.0D));
        y++;

        group.add(useDirect);
        this.addLine(proxyPanel, y++, useDirect, new JLabel("Use direct connection"));

        final JPanel okCancel = new JPanel();
        okCancel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        final JButton ok = new JButton("OK");
        ok.addActionListener(e -> save());
        final JButton cancel = new JButton("Cancel");
        // Cancel only hides the window and stores nothing.
        cancel.addActionListener(e -> this.setVisible(false));
        okCancel.add(ok);
        okCancel.add(cancel);

        mainPane.add(title);
        mainPane.add(proxyPanel);
        mainPane.add(okCancel);

        mainLayout.putConstraint(SpringLayout.WEST, title, 5, SpringLayout.WEST, mainPane);
        mainLayout.putConstraint(SpringLayout.NORTH, title, 5, SpringLayout.NORTH, mainPane);

        mainLayout.putConstraint(SpringLayout.WEST, proxyPanel, 5, SpringLayout.WEST, mainPane);
        mainLayout.putConstraint(SpringLayout.NORTH, proxyPanel, 5, SpringLayout.SOUTH, title);
        // Ties the content pane's right edge to the option panel, so the window's width follows
        // the panel plus a 5-pixel margin.
        mainLayout.putConstraint(SpringLayout.EAST, mainPane, 5, SpringLayout.EAST, proxyPanel);

        // The gap above the buttons has a minimum of 5, a preferred size of 5 and a maximum of
        // 1000, so it can stretch when the window is made taller.
        mainLayout.putConstraint(SpringLayout.NORTH, okCancel, Spring.constant(5, 5, 1000), SpringLayout.SOUTH, proxyPanel);
        mainLayout.putConstraint(SpringLayout.EAST, okCancel, -5, SpringLayout.EAST, mainPane);

        // Anchoring the pane's bottom to the button row gives pack() a height to compute.
        mainLayout.putConstraint(SpringLayout.SOUTH, mainPane, 5, SpringLayout.SOUTH, okCancel);
    }

    /**
     * When isFFConfig() is true, the browser option is selected and the label shows the detected
     * setting, for example "Actual: Manual, proxy:3128"; UNK2 leaves the label as "---". Otherwise
     * each type picks its own button: AUTO and SYSTEM both select the system proxy, and UNK2 or
     * any other type falls back to the browser option.
     */
    public void load() {
        final DDProxyConfig config = ProxyDetector.detectProxy(MainApplication.loadConfigurationProperties());
        if (config.isFFConfig()) {
            useBrowser.setSelected(true);
            switch (config.getType()) {
                case SYSTEM:
                    this.browserConfig.setText(BROWSER_CONFIG + USE_SYSTEM_PROXY);
                    break;
                case MANUAL:
                    this.browserConfig.setText(BROWSER_CONFIG + "Manual, " + config.getHost() + ":" + config.getPort());
                    break;
                case AUTOCONFIG_URL:
                    this.browserConfig.setText(BROWSER_CONFIG + "script, " + config.getAutoConfigURL());
                    break;
                case DIRECT:
                    this.browserConfig.setText(BROWSER_CONFIG + USE_DIRECT_CONNECTION);
                    break;
                case AUTO:
                    this.browserConfig.setText(BROWSER_CONFIG + "Automatic configuration");
                    break;
                case UNK2:
                    break;
            }
            // Returns early so the explicit-type mapping below does not override the browser
            // selection.
            return;
        }
        switch (config.getType()) {
            case DIRECT:
                this.useDirect.setSelected(true);
                break;
            case AUTO:
                useSystem.setSelected(true);
                break;
            case AUTOCONFIG_URL:
                this.useScript.setSelected(true);
                scriptUrl.setText(config.getAutoConfigURL());
                break;
            case UNK2:
                useBrowser.setSelected(true);
                break;
            case MANUAL:
                useProxyServer.setSelected(true);
                proxyServer.setText(config.getHost() + ":" + config.getPort());
                break;
            case SYSTEM:
                useSystem.setSelected(true);
                break;
            default:
                useBrowser.setSelected(true);
        }
    }

    /**
     * Builds the config from whichever button is selected. When the browser option or no button is
     * selected, null is passed to saveProxyProperty. The drivers are restarted after every save
     * that reaches the end.
     */
    public void save() {
        final DDProxyConfig config;
        if (this.useSystem.isSelected()) {
            config = new DDProxyConfig(DDProxyConfig.ProxyType.SYSTEM);
        } else if (this.useScript.isSelected()) {
            config = new DDProxyConfig(DDProxyConfig.ProxyType.AUTOCONFIG_URL);
            config.setAutoConfigURL(this.scriptUrl.getText());
        } else if (this.useDirect.isSelected()) {
            config = new DDProxyConfig(DDProxyConfig.ProxyType.DIRECT);
        } else if (this.useProxyServer.isSelected()) {
            // The text is split on ':'. "proxy" has one part and is stored with no port. "proxy :
            // 8080" becomes host "proxy" and port 8080 after trimming. "proxy:abc" shows an error
            // and returns without saving or restarting. Any parts after the second are ignored.
            final String[] hostPort = this.proxyServer.getText().split(":");
            if (hostPort.length == 1) {
                config = new DDProxyConfig(DDProxyConfig.ProxyType.MANUAL, hostPort[0]);
            } else {
                try {
                    config = new DDProxyConfig(DDProxyConfig.ProxyType.MANUAL, hostPort[0].trim(), Integer.parseInt(hostPort[1].trim()));
                } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(this, "Invalid port: " + hostPort[1], USE_PROXY_SERVER, JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        } else {
            config = null;
        }
        ProxyDetector.saveProxyProperty(config);
        MainApplication.restartDeviceDrivers();
    }

    /**
     * Recomputes the layout and packs the window to its preferred size before showing it.
     */
    public void start() {
        this.invalidate();
        this.validate();
        this.pack();
        this.setVisible(true);
    }
}
