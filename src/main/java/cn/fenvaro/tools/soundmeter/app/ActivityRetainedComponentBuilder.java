package cn.fenvaro.tools.soundmeter.app;

import di.AppActivityRetainedComponent;

/**
 * Builds the app's activity-retained component; it takes no inputs.
 */
public interface ActivityRetainedComponentBuilder {
    AppActivityRetainedComponent build();
}
