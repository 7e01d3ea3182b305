/*
 * Builds a chain of dependency-injection components, each made by a builder that its parent hands
 * out. builder().build() yields the application-level component, which hands out builders for
 * activity-retained components. Each retained component hands out builders for activity
 * components, and each activity component returns a ViewModel factory carrying a builder for
 * ViewModel components. Every child keeps references to the parent objects it was built from,
 * while parents do not keep their children. The retained component is the only one holding state
 * beyond these references: a lifecycle object cached on first use.
 */
package cn.fenvaro.tools.soundmeter.app;

import android.app.Activity;

import androidx.lifecycle.SavedStateHandle;

import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsActivity;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import di.AppActivityComponent;
import di.AppActivityRetainedComponent;
import di.AppSingletonComponent;
import di.AppViewModelComponent;

import java.util.Map;

import javax.inject.Provider;

/**
 * The class is abstract, so callers reach it only through the static builder() and the nested
 * types.
 */
public abstract class DaggerAppComponent {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        /**
         * A null module makes checkNotNull throw at once; otherwise the builder returns itself so
         * the call can be chained before build().
         */
        public Builder applicationModule(ApplicationContextModule applicationModule) {
            Preconditions.checkNotNull(applicationModule);
            return this;
        }

        /**
         * Each call creates a new, separate application component, so a caller that needs one
         * shared instance must keep the result.
         */
        public AppSingletonComponent build() {
            return new ApplicationComponentImpl();
        }
    }

    /**
     * Each build() creates a fresh retained component, and all of them share the single
     * application component passed in here.
     */
    private static final class ActivityRetainedComponentBuilderImpl implements ActivityRetainedComponentBuilder {
        private final ApplicationComponentImpl applicationComponentImpl;

        private ActivityRetainedComponentBuilderImpl(ApplicationComponentImpl applicationComponentImpl) {
            this.applicationComponentImpl = applicationComponentImpl;
        }

        @Override
        public AppActivityRetainedComponent build() {
            return new ActivityRetainedComponentImpl(applicationComponentImpl);
        }
    }

    /**
     * Collects the Activity an activity component is built for; activity(...) must be called
     * before build().
     */
    private static final class ActivityComponentBuilderImpl implements ActivityComponentBuilder {
        private final ApplicationComponentImpl applicationComponentImpl;

        private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

        private Activity activity;

        private ActivityComponentBuilderImpl(ApplicationComponentImpl applicationComponentImpl, ActivityRetainedComponentImpl activityRetainedComponentImpl) {
            this.applicationComponentImpl = applicationComponentImpl;
            this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        }

        @Override
        public ActivityComponentBuilderImpl activity(Activity activity) {
            // A null activity is rejected here, at the setter, rather than later at build time.
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public AppActivityComponent build() {
            // Throws if activity(...) was never called, because the field starts out null.
            Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new ActivityComponentImpl(applicationComponentImpl, activityRetainedComponentImpl, activity);
        }
    }

    /**
     * Collects the two inputs a ViewModel component requires; both setters reject null and return
     * the builder so calls can be chained.
     */
    private static final class ViewModelComponentBuilderImpl implements ViewModelComponentBuilder {
        private final ApplicationComponentImpl applicationComponentImpl;

        private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

        private SavedStateHandle savedStateHandle;

        private ViewModelLifecycle viewModelLifecycle;

        private ViewModelComponentBuilderImpl(ApplicationComponentImpl applicationComponentImpl, ActivityRetainedComponentImpl activityRetainedComponentImpl) {
            this.applicationComponentImpl = applicationComponentImpl;
            this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        }

        @Override
        public ViewModelComponentBuilderImpl savedStateHandle(SavedStateHandle savedStateHandle) {
            this.savedStateHandle = Preconditions.checkNotNull(savedStateHandle);
            return this;
        }

        @Override
        public ViewModelComponentBuilderImpl viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
            this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
            return this;
        }

        @Override
        public AppViewModelComponent build() {
            // Both the saved-state handle and the lifecycle must be set before build(), or it
            // throws; ViewModelComponentImpl receives them but does not store them.
            Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
            Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
            return new ViewModelComponentImpl(applicationComponentImpl, activityRetainedComponentImpl, savedStateHandle, viewModelLifecycle);
        }
    }

    /**
     * ViewModel-level component that holds only the parent references it was built with.
     */
    private static final class ViewModelComponentImpl extends AppViewModelComponent {
        private final ApplicationComponentImpl applicationComponentImpl;

        private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

        private final ViewModelComponentImpl viewModelComponentImpl = this;

        private ViewModelComponentImpl(ApplicationComponentImpl applicationComponentImpl, ActivityRetainedComponentImpl activityRetainedComponentImpl, SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            this.applicationComponentImpl = applicationComponentImpl;
            this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        }

        @Override
        public Map viewModelMap() {
            // No ViewModel bindings exist at this level, so the map is always empty and a lookup
            // by any key finds nothing.
            return ImmutableMap.of();
        }
    }

    /**
     * Per-activity component holding the application and retained components it was built from.
     */
    private static final class ActivityComponentImpl extends AppActivityComponent {
        private final ApplicationComponentImpl applicationComponentImpl;

        private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

        private final ActivityComponentImpl activityComponentImpl = this;

        private ActivityComponentImpl(ApplicationComponentImpl applicationComponentImpl, ActivityRetainedComponentImpl activityRetainedComponentImpl, Activity activityParam) {
            this.applicationComponentImpl = applicationComponentImpl;
            this.activityRetainedComponentImpl = activityRetainedComponentImpl;


        }

        @Override
        public void injectBackupsActivity(BackupsActivity backupsActivity) {

        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Each call creates a new factory with an empty set of ViewModel keys and a fresh
            // ViewModel-component builder wired to this activity's application and retained
            // components.
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ImmutableSet.<String>of(), new ViewModelComponentBuilderImpl(applicationComponentImpl, activityRetainedComponentImpl));
        }
    }

    /**
     * Root component; its self-reference is passed into every child builder, so all descendants
     * share this one instance.
     */
    private static final class ApplicationComponentImpl extends AppSingletonComponent {
        private final ApplicationComponentImpl applicationComponentImpl = this;

        private ApplicationComponentImpl() {


        }

        @Override
        public void injectMyApplication(MyApplication application) {

        }

        @Override
        public ActivityRetainedComponentBuilder activityRetainedComponentBuilder() {
            // Returns a new builder on each call, and each build() from that builder produces a
            // separate retained component.
            return new ActivityRetainedComponentBuilderImpl(applicationComponentImpl);
        }
    }

    /**
     * Retained component: the parent of activity components and the owner of one cached lifecycle.
     */
    private static final class ActivityRetainedComponentImpl extends AppActivityRetainedComponent {
        private final ApplicationComponentImpl applicationComponentImpl;

        private final ActivityRetainedComponentImpl activityRetainedComponentImpl = this;

        /**
         * Raw Provider typed as Object, so values read from it must be cast; it is filled once by
         * initialize().
         */
        private Provider provideActivityRetainedLifecycleProvider;

        private ActivityRetainedComponentImpl(ApplicationComponentImpl applicationComponentImpl) {
            this.applicationComponentImpl = applicationComponentImpl;

            // initialize() must run inside the constructor, because until then the provider field
            // is null and getActivityRetainedLifecycle would throw.
            initialize();
        }

        @SuppressWarnings("unchecked")
        private void initialize() {
            // DoubleCheck keeps the first result, so every getActivityRetainedLifecycle call on this
            // component returns the same lifecycle object; id 0 selects that binding in
            // ActivityRetainedProvider.
            this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new ActivityRetainedProvider(applicationComponentImpl, activityRetainedComponentImpl, 0));
        }

        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            return new ActivityComponentBuilderImpl(applicationComponentImpl, activityRetainedComponentImpl);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            // The raw Provider returns Object, so this cast is needed, and a value of any other
            // type would raise ClassCastException here.
            return (ActivityRetainedLifecycle) provideActivityRetainedLifecycleProvider.get();
        }

        /**
         * Single Provider class that selects its binding by an integer id; exactly one case
         * exists, and any other id fails when get() is called.
         */
        private static final class ActivityRetainedProvider implements Provider {
            private final ApplicationComponentImpl applicationComponentImpl;

            private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

            /**
             * Fixed at construction; get() handles only the value 0.
             */
            private final int switchingId;

            ActivityRetainedProvider(ApplicationComponentImpl applicationComponentImpl,
                                     ActivityRetainedComponentImpl activityRetainedComponentImpl, int switchingId) {
                this.applicationComponentImpl = applicationComponentImpl;
                this.activityRetainedComponentImpl = activityRetainedComponentImpl;
                this.switchingId = switchingId;
            }

            @Override
            public Object get() {
                switch (switchingId) {
                    case 0:
                        return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

                    default:
                        // An unhandled id throws AssertionError carrying the id, so a wrong id
                        // fails on the first get() instead of returning null.
                        throw new AssertionError(switchingId);
                }
            }
        }
    }
}
