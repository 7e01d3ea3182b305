package di;

import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsActivity;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * One activity's component: injects BackupsActivity and gives the view-model factory source.
 */
public abstract class AppActivityComponent implements ActivityComponent {
    public abstract void injectBackupsActivity(BackupsActivity backupsActivity);

    public abstract DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory();
}
