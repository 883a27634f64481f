/*
 * Stand-in for the one member of JavaFX 8's internal robot helper that NControlContainerFxExt
 * calls; no served JavaFX has it. It lists the open stages through the public Window API.
 */
package com.sun.javafx.robot.impl;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;
import javafx.stage.Window;

public class FXRobotHelper {

    public static ObservableList<Stage> getStages() {
        ObservableList<Stage> stages = FXCollections.observableArrayList();
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage) {
                stages.add((Stage) window);
            }
        }
        return stages;
    }
}
