package com.blockchain.config;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The JavaFX application of the status window. UIConfig hands it the Spring-built ScenesController
 * before launching it.
 */
public class UIApplication extends Application {

    /**
     * Static because JavaFX creates this Application itself on launch, so nothing can be passed to
     * a constructor; it must be set before launch or start fails on a null controller.
     */
    private static ScenesController scenesController;

    public static void setScenesController(ScenesController controller) {
        scenesController = controller;
    }

    @Override
    public void start(Stage stage) {
        // The window hides itself on focus loss, so the toolkit must outlive it to show it again.
        Platform.setImplicitExit(false);
        scenesController.init(stage);
        scenesController.showStage();
        if (SystemTray.isSupported()) {
            TrayIcon trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(UIApplication.class.getResource("/view/image/logo.png")));
            trayIcon.setImageAutoSize(true);
            // The tray listener runs on the AWT event thread, and runLater moves the stage calls
            // onto the JavaFX thread.
            trayIcon.addActionListener(event -> Platform.runLater(() -> {
                if (!scenesController.isShowing()) {
                    scenesController.showStage();
                }
            }));
            try {
                SystemTray.getSystemTray().add(trayIcon);
            } catch (AWTException e) {
                e.printStackTrace();
            }
        }
    }
}
