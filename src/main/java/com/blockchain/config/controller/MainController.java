/*
 * Controller and root node of the main pane: it is both a Spring component and an AnchorPane, so
 * the same instance is injected into ScenesController as a pane and handed back to FXMLLoader as
 * the controller. After FXML injection, initialize binds the labels and progress bar to the
 * ScenesController properties, so updates from the scheduled service appear without further calls.
 * It shows the wallet button only when a wallet executable was found.
 */
package com.blockchain.config.controller;

import com.blockchain.config.ScenesController;
import com.blockchain.config.service.WalletService;

import java.math.BigDecimal;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("com.blockchain.config.controller.MainController")
public class MainController extends AnchorPane {

    @Autowired
    private ScenesController scenesController;
    @Autowired
    private WalletService walletService;

    @FXML
    private Label blockCount;
    @FXML
    private ProgressBar progBar;
    @FXML
    private Label netState;
    @FXML
    private Button walletButton;

    public MainController() {
        setId(ScenesController.MAIN_PANE);
    }

    @FXML
    private void initialize() {
        // Shows local over network block count, for example "120/125", or "-1/-1" before the first
        // poll.
        blockCount.textProperty().bind(scenesController.blockCountProperty().asString().concat("/").concat(scenesController.netBlockCountProperty()));
        netState.textProperty().bind(Bindings.createStringBinding(() -> {
            switch (scenesController.getNetState()) {
                case -1:
                    return "Loading...";
                case 0:
                    return "OK";
                case 1:
                    return "Synchronization";
                case 2:
                    return "Error";
                default:
                    return "";
            }
        }, scenesController.netStateProperty()));
        // The percentage is divided by 100 to fit ProgressBar's 0 to 1 range, so 42.5 becomes
        // 0.425; dividing by 100 always has an exact decimal result, so BigDecimal.divide without
        // a MathContext does not throw here.
        progBar.progressProperty().bind(Bindings.createDoubleBinding(() -> scenesController.getSyncPercent().divide(BigDecimal.valueOf(100)).doubleValue(), scenesController.syncPercentProperty()));
        // Visibility is decided once, when the FXML is loaded, and is not refreshed afterwards.
        walletButton.setVisible(walletService.hasWallet());
        walletButton.setOnAction(event -> walletService.startWallet());
    }
}
