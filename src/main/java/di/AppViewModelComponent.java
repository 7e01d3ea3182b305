package di;

import dagger.hilt.android.components.ViewModelComponent;

import java.util.Map;

/**
 * One view model's component: the map of injectable view models.
 */
public abstract class AppViewModelComponent implements ViewModelComponent {
    public abstract Map viewModelMap();
}
