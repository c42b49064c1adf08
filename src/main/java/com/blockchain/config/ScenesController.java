/*
 * Holds the single transparent stage of the JavaFX UI, the Spring-injected panes keyed by node id,
 * and four observable properties describing chain and network status. init must run before
 * showStage or isShowing, since it assigns mainStage; it places the window in the bottom-right
 * corner, loads the main pane through the subclass's load, and sets that pane as the scene root.
 * Showing the stage restarts the scheduled service that refreshes the properties, and losing focus
 * hides the stage and cancels that service, so polling runs only while the window is visible.
 */
package com.blockchain.config;

import com.blockchain.config.service.MainScheduledService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ScenesController {

    public static final String MAIN_PANE = "mainPane";

    /**
     * All three start at -1 until the first scheduled poll sets them; for netState, -1 is the
     * value MainController renders as "Loading...".
     */
    private IntegerProperty blockCount = new SimpleIntegerProperty(-1);
    private IntegerProperty netBlockCount = new SimpleIntegerProperty(-1);
    private IntegerProperty netState = new SimpleIntegerProperty(-1);
    private ObjectProperty<BigDecimal> syncPercent = new SimpleObjectProperty<>(BigDecimal.ZERO);

    @Autowired
    private MainScheduledService scheduledService;

    private Map<String, Parent> allPaneMap;
    private Stage mainStage;

    @Autowired
    private void setAllPanes(List<Pane> list) {
        // Collects every Pane bean keyed by its node id, and Collectors.toMap throws
        // IllegalStateException if two panes share an id. MainController sets its id to MAIN_PANE
        // in its constructor, which is how getScene(MAIN_PANE) finds it.
        allPaneMap = list.stream().collect(Collectors.toMap(Node::getId, Function.identity()));
    }

    public void init(Stage stage) {
        mainStage = stage;
        mainStage.initStyle(StageStyle.TRANSPARENT);
        mainStage.getIcons().add(new Image(ScenesController.class.getResourceAsStream("/view/image/logo.png")));

        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        // For example, with a visual area 1920 wide and 1040 high starting at the origin, the
        // stage lands at x=1358 and y=730, so the 552x300 window leaves a 10-pixel gap to the
        // right and bottom edges.
        mainStage.setX(primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() - 562d);
        mainStage.setY(primaryScreenBounds.getMinY() + primaryScreenBounds.getHeight() - 310d);
        mainStage.setHeight(300d);
        mainStage.setWidth(552d);

        // This listener is the only caller of hideStage, so any loss of focus, such as a click
        // outside the window, hides it.
        mainStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                hideStage();
            }
        });

        // Loads the FXML named mainPane with the already injected pane as its root, so the FXML
        // content is attached to that same instance before it becomes the scene root; the returned
        // pair is not used.
        load(MAIN_PANE, getScene(MAIN_PANE));

        mainStage.setScene(new Scene(getScene(MAIN_PANE)));
    }

    public Parent getScene(String sceneId) {
        return allPaneMap.get(sceneId);
    }

    abstract Pair<Parent, Object> load(String fxmlName, Object root);

    public void showStage() {
        // restart cancels any running cycle and begins polling again after the configured delay.
        scheduledService.restart();
        mainStage.show();
        mainStage.requestFocus();
        mainStage.toFront();
    }

    public boolean isShowing() {
        return mainStage.isShowing();
    }

    private void hideStage() {
        scheduledService.cancel();
        mainStage.hide();
    }

    public int getBlockCount() {
        return blockCount.get();
    }

    public IntegerProperty blockCountProperty() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount.set(blockCount);
    }

    public int getNetBlockCount() {
        return netBlockCount.get();
    }

    public IntegerProperty netBlockCountProperty() {
        return netBlockCount;
    }

    public void setNetBlockCount(int netBlockCount) {
        this.netBlockCount.set(netBlockCount);
    }

    public int getNetState() {
        return netState.get();
    }

    public IntegerProperty netStateProperty() {
        return netState;
    }

    public void setNetState(int netState) {
        this.netState.set(netState);
    }

    public BigDecimal getSyncPercent() {
        return syncPercent.get();
    }

    public ObjectProperty<BigDecimal> syncPercentProperty() {
        return syncPercent;
    }

    public void setSyncPercent(BigDecimal syncPercent) {
        this.syncPercent.set(syncPercent);
    }
}
