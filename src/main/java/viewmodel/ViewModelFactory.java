package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import java.util.Objects;

public final class ViewModelFactory implements ViewModelProvider.Factory {

  /**
   * The initializers that take care of creating ViewModels.
   */
  private final ViewModelInitializer<?>[] initializers;

  /**
   * Initialize a new {@link ViewModelFactory} with the provided {@link ViewModelInitializer}.
   *
   * @param initializers The list of initializers that should be added to the factory.
   */
  public ViewModelFactory(ViewModelInitializer<?>... initializers) {
    this.initializers = initializers;
  }

  @Override public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
    ViewModel viewModel = null;
    // Every initializer is checked without stopping, so if several match, the last one wins.
    for ( var initializer : this.initializers){
        if(Objects.equals(initializer.getViewModelClass(), modelClass)){
            var vm = initializer.getInitializer().invoke(extras);

            // A non-ViewModel result counts as no match and also clears an earlier match.
            viewModel = vm instanceof ViewModel ? (ViewModel)vm : null;
        }
    }
    // Thrown both when nothing matches and when the last match yields no ViewModel.
    if (viewModel == null) {
      throw new IllegalArgumentException("No initializer set for given class "+ modelClass.getName());
    }
    return (T)viewModel;
  }
}
