/*
 * Periodic JavaFX service that, 200 ms after each restart and then every second, copies the block
 * count, network block count, network state type and sync percent from the chain logic into
 * ScenesController's properties. ScenesController starts it when the window is shown and cancels
 * it when the window is hidden.
 */
package com.blockchain.config.service;

import com.blockchain.chain.BlockLogic;
import com.blockchain.chain.NetworkLogic;
import com.blockchain.config.ScenesController;

import javafx.application.Platform;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MainScheduledService extends ScheduledService {

    @Autowired
    private ScenesController scenesController;
    @Autowired
    private NetworkLogic networkLogic;
    @Autowired
    private BlockLogic blockLogic;


    @Override
    protected Task createTask() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                try {
                    // call runs on a background thread, but the writes go through runLater because
                    // the bound controls may only change on the FX application thread; as a result
                    // the logic getters also run on that thread. Exceptions thrown inside the
                    // runnable are not caught by this try, which only covers scheduling it.
                    Platform.runLater(() -> {
                        scenesController.setBlockCount(blockLogic.getBlockCount());
                        scenesController.setNetBlockCount(networkLogic.getNetBlockCount());
                        scenesController.setNetState(networkLogic.getState().getType());
                        scenesController.setSyncPercent(networkLogic.getSyncPercent());
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    @PostConstruct
    private void init() {
        setPeriod(Duration.millis(1000));
        setDelay(Duration.millis(200));
    }
}
