/*
 * Helps embed a JavaFX scene into an NControlContainer. RetrieveScene must succeed first: it
 * stores the scene of the first open stage, and RegisterFxWindowEvents, getWindowHandle and
 * getWindowWidth all read that scene. ScheduleEmbedInvoke defers the container's embedding work to
 * the JavaFX application thread.
 */
package com.melritia.api;

import com.melritia.MelritiaException;
import com.sun.javafx.robot.impl.FXRobotHelper;

import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

class NControlContainerFxExt {

    private Scene scene;

    public void ScheduleEmbedInvoke(final NControlContainer container) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    container.invokeFxEmbed();
                } catch (MelritiaException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean RetrieveScene() {
        try {
            // Any failure, including an exception while listing stages, is reported as false and
            // leaves the stored scene unchanged.
            if (FXRobotHelper.getStages() == null || FXRobotHelper.getStages().size() <= 0) {
                return false;
            } else {
                Stage stage = FXRobotHelper.getStages().get(0);
                scene = stage.getScene();
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }


    public void RegisterFxWindowEvents(final NControlContainer container) {

        // setOnCloseRequest replaces any handler set earlier, so the window's close request
        // reaches this container's Close unless another handler is set later.
        scene.getWindow().setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                container.Close();
            }
        });
    }


    public long getWindowHandle() {
        return getJavaFxHandle(scene.getWindow());
    }

    public double getWindowWidth() {
        return scene.getWidth();
    }


    private static long getJavaFxHandle(Window window) {
        long handle = -1;
        try {
            // Walks by reflection from the window to its toolkit peer, then to the platform
            // window, then to its native handle. getPlatformWindow is found with getDeclaredMethod
            // and made accessible, so it can be called even if it is not public. Any failure along
            // the chain leaves the result at -1.
            Method impl_GetPeer = window.getClass().getMethod("impl_getPeer");
            Object tkStage = impl_GetPeer.invoke(window);
            Method getPlatformWindow = tkStage.getClass().getDeclaredMethod("getPlatformWindow");
            getPlatformWindow.setAccessible(true);
            Object platformWindow = getPlatformWindow.invoke(tkStage);
            Method getNativeHandle = platformWindow.getClass().getMethod("getNativeHandle");
            handle = (Long) getNativeHandle.invoke(platformWindow);

        } catch (Throwable t) {
            System.err.println("Error getting Window Pointer");
        }

        return handle;
    }
}
