/*
 * Shows download progress in a small, initially minimised window: a progress bar over a row of
 * labels, one per active download with its size in megabytes. The window appears as soon as it is
 * built. getDownloadFeedback hands out adapters that turn ApplicationRepository.Feedback callbacks
 * into widget changes posted with SwingUtilities.invokeLater, so callers need not be on the Swing
 * thread. An adapter follows one Jnlp, set by reset, and ignores download reports for any other.
 */
package com.mimerel.desk.downloader;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

@SuppressWarnings("serial")
public class DownloadFeedbackFrame extends JFrame {

    private final JProgressBar progress = new JProgressBar();
    private final JPanel detailsPanel = new JPanel();

    public DownloadFeedbackFrame() {
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        getContentPane().setLayout(new GridLayout(2, 1));
        getContentPane().add(progress, null);
        getContentPane().add(detailsPanel, null);
        setSize(100, 80);
        setLocation(0, 0);
        setState(Frame.ICONIFIED);
        setResizable(false);
        setVisible(true);
    }

    /**
     * Shares the frame's widgets; jnlp and lastProgressUpdate are touched only in the callback
     * methods, never inside the posted Swing tasks.
     */
    private final static class DownloadFeedback implements ApplicationRepository.Feedback {
        
        private final JProgressBar progress;
        private final JPanel detailsPanel;
        private ApplicationRepository.Jnlp jnlp;
        private long lastProgressUpdate = 0;
        
        private DownloadFeedback(JProgressBar progress, JPanel detailsPanel) {
            this.progress = progress;
            this.detailsPanel = detailsPanel;
        }

        @Override
        public void reset(ApplicationRepository.Jnlp jnlp, int total) {
            this.jnlp = jnlp;
            SwingUtilities.invokeLater(() -> { 
                progress.setValue(0);
                progress.setMaximum(total);
            });
        }

        @Override
        public void processed(String file, int current) {
            // Progress applies before any reset (jnlp null), for calls without a file, or for
            // files the followed Jnlp contains.
            if(jnlp == null || file == null || jnlp.contains(file)) {
                SwingUtilities.invokeLater(() -> progress.setValue(current));
            }
        }
        
        @Override
        public void setDownloads(ApplicationRepository.Jnlp jnlp, Map<String, Integer> currentDownloads) {
            // This is a reference comparison, so only the exact Jnlp passed to reset is followed.
            if(this.jnlp != jnlp) {
                return;
            }
            
            // At most one label refresh runs per 100 ms; reports in between are dropped, not
            // queued.
            if(System.currentTimeMillis() - lastProgressUpdate < 100) {
                return;
            }
            lastProgressUpdate = System.currentTimeMillis();
            // The map is copied so the later Swing task sees it as it is now, not as the caller
            // changes it afterwards.
            Map<String, Integer> immutableCurrentDownloads = new HashMap<>(currentDownloads);
            SwingUtilities.invokeLater(() -> updateLabels(detailsPanel, immutableCurrentDownloads));
        }
        
        private void updateLabels(JPanel detailsPanel, Map<String, Integer> downloads) { 
            Set<String> downloadedUrls = downloads.keySet().stream().collect(Collectors.toSet());
            for(Map.Entry<String, Integer> download : downloads.entrySet()) { 
                updateLabel(detailsPanel, downloadedUrls, download);
            }
            detailsPanel.repaint();
        }

        private void updateLabel(JPanel detailsPanel, Set<String> downloadedUrls, Map.Entry<String, Integer> download) {
            
            JLabel labelToUpdate = null;
            // getComponents returns an array, so removing labels inside the loop doesn't disturb
            // the iteration; labels whose URL has left the download set are removed here.
            for(Component label : detailsPanel.getComponents()) {
                if(download.getKey().equals(label.getName())) {
                    labelToUpdate = (JLabel) label;
                } else {
                    if(!downloadedUrls.contains(label.getName())) {
                        detailsPanel.remove(label);
                    }
                }
            }
            
            if(labelToUpdate == null) {
                labelToUpdate = new JLabel();
                labelToUpdate.setName(download.getKey());
                labelToUpdate.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
                // Placeholder text, replaced by the size a few lines below.
                labelToUpdate.setText("XXM");
                labelToUpdate.setToolTipText(download.getKey());
                detailsPanel.add(labelToUpdate);
            }
            // Integer division by 1 MiB: 5,000,000 bytes gives "4M", padded to " 4M" so one-digit
            // sizes keep three characters like "20M".
            String text = "" + download.getValue() / (1024 * 1024) + "M";
            if(text.length() == 2) {
                text = " " + text;
            }
            labelToUpdate.setText(text);
        }
    }

    /**
     * Each call builds a new adapter with its own followed Jnlp and throttle, all drawing on this
     * frame's widgets.
     */
    public ApplicationRepository.Feedback getDownloadFeedback() {
        return new DownloadFeedback(progress, detailsPanel);
    }
}
