package cn.fenvaro.tools.soundmeter.app;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;

import di.AppViewModelComponent;

/**
 * Hilt's view-model-component builder, narrowed to the app's view-model component, so that it
 * can be handed to Hilt's view-model factory.
 */
public interface ViewModelComponentBuilder extends dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
    @Override
    ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle);

    @Override
    ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle);

    @Override
    AppViewModelComponent build();
}
